package com.adobe.dps.viewer.operation.prefetch;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationCreator;
import com.adobe.dps.viewer.operation.OperationFactory;

/**
 * Creates the list of operations that should be run to prefetch the card provided in the
 * constructor.
 *
 */
public class PrefetchOperationCreator implements OperationCreator {

    private final OperationFactory _operationFactory;
    private final Card _card;
    private final String _cardName; // for log messages

    public PrefetchOperationCreator(final OperationFactory operationFactory, final Card card) {
        _operationFactory = operationFactory;
        _card = card;
        // Read when the creator is built, so the card's content element must be set by then. The
        // logs keep this name even if the element changes later.
        _cardName = card.getContentElement().getName();
    }

    /**
     * Creates the list of operations that should be run to prefetch the card provided in the
     * constructor, or null if the card's content is neither an Article nor a Collection.
     * 
     */
    @Override
    public Operation create() {
        Operation op;

        final ContentElement element = _card.getContentElement();
        // Only articles and collections are prefetched. Any other element type makes create return
        // null, and callers must allow for that.
        if (element instanceof Article || element instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            op = _operationFactory.createPrefetchCardOperationsList(_card);
        } else {
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", element.getClass().getSimpleName(), _cardName);
            op = null;
        }
        return op;
    }

    @Override
    public String getStringForLogging() {
        // Creators are identified in logs by the card element's name captured at construction.
        return _cardName;
    }
}
