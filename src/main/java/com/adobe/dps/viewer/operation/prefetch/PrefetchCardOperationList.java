/*
 * Prefetches the content behind a card in three stages. Each stage is an item whose
 * needsToPerformOperation decides whether its submitOperation runs. Stage one refreshes the card's
 * collection when it is a shell and records that in _isShellCollection. Stage two reads that flag
 * to decide whether to refresh offers. Stage three picks the first visible element, stores it in
 * _visibleChildCollectionElement, and then updates or downloads an article or refreshes a shell.
 * Because the stages pass data through fields, the array order matters. On completion, a
 * successful list requests a shared-resource update check for the relevant collection.
 */
package com.adobe.dps.viewer.operation.prefetch;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * 
 * An operation list to prefetch the content for a card OR a collection.
 * 
 */

public class PrefetchCardOperationList extends OperationList {

    private final Card _card;
    private final OperationFactory _operationFactory;

    /**
     * Set only by stage one's check, and stays false when the card's element is not a Collection.
     * Stage two relies on it.
     */
    private boolean _isShellCollection = false;
    /**
     * Chosen by stage three's check and read by its submitOperation. Null means there is no
     * visible element, so stage three does nothing.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    private String _cardElementName = null; // used for log messages
    /**
     * Captured once in the constructor so that the log lines from one list instance share the same
     * prefix.
     */
    private final int _hashCode; // used for log messages

    /**
     * Creates a new {@link PrefetchCardOperationList} to prefetch the Card content
     * 
     * @param card
     *            the {@link Card} to prefetch.
     */
    public PrefetchCardOperationList(final Card card, final OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = this.hashCode(); // used for log messages
    }

    @Override
    protected OperationListItem[] getItems() {
        return new OperationListItem[] {
        // STAGE ONE:
        // Refresh the card's element if it's a shell collection
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        final Entity contentElement = _card.getContentElement();
                        // This is the only place the name is recorded; every later stage's log
                        // lines show the value set here.
                        _cardElementName = contentElement.getName();
                        if (contentElement instanceof Collection) {
                            _isShellCollection = contentElement.isShell();
                            if (!_isShellCollection)
                                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);
                            // A non-shell collection returns false and leaves the flag false. For
                            // example, a loaded collection skips stage one, and stage two then
                            // falls through to its open-to check.
                            return _isShellCollection;
                        } else {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, contentElement.getClass().getSimpleName());
                        }
                        // Non-Collection elements, such as an Article card, are never refreshed in
                        // this stage and leave _isShellCollection at its initial false.
                        return false; // don't refresh an element that is not a collection
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
                        return _card.getContentElement().refresh();
                    }
                },

                // STAGE TWO:
                // Update the offers from the server
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Offers are for a shell collection or a Collection that will open to content view.
                        if (_isShellCollection) {
                            return true;
                        } else {
                            ContentElement contentElement = _card.getContentElement();
                            // A non-shell Collection that opens to CONTENT_VIEW gives true. Any
                            // other Collection, or a non-Collection element, gives false.
                            final boolean openTo = contentElement instanceof Collection && ((Collection) contentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;
                            if (openTo)
                                return true;
                            else
                                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);
                            return false;
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                        final ContentElement<?> contentElement = _card.getContentElement();
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, contentElement.getName());
                        return contentElement.refreshOffers();
                    }
                },

                // STAGE THREE:
                // Update, download or parse the first visible element of the card.
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // get the first visible element in the collection
                        ContentElement contentElement = _card.getContentElement();
                        if (contentElement instanceof Collection) {
                            Collection collection = (Collection) contentElement;
                            if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                                final ISignalingPagedChunk firstChunk = collection.getLeadingChunk();
                                // A missing or empty leading chunk leaves no visible element, and
                                // this stage then returns false.
                                _visibleChildCollectionElement = firstChunk == null || firstChunk.isEmpty() ? null : firstChunk.getViewableElement(0);
                            } else {
                                // board collection, use the card's own collection element
                                _visibleChildCollectionElement = _card.getCollectionElement();
                            }
                        } else {
                            // For a non-Collection element, the card's own collection element is
                            // the visible one.
                            _visibleChildCollectionElement = _card.getCollectionElement();
                        }

                        final boolean needsToRun;
                        if (_visibleChildCollectionElement != null) {
                            final Entity visibleContentElement = _visibleChildCollectionElement.getContentElement();

                            if (visibleContentElement instanceof Article) {
                                final Article article = (Article) visibleContentElement;

                                // Any one of these conditions forces a run: the article is a
                                // shell, its manifest XML is not downloaded, or it has no manifest
                                // object.
                                if (article.isShell() || !article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) || article.getManifest() == null) {
                                    needsToRun = true; // need to download manifest
                                } else {
                                    // loop over all shared resources and make sure they're all parsed
                                    boolean runToParseSharedResources = false;
                                    // Checks only the latest version of each shared resource and
                                    // stops at the first one that lacks a JSON manifest or
                                    // downloaded JSON. With three resources where the second is
                                    // missing its JSON, the loop exits after two passes with the
                                    // flag true. With no shared resources, the flag stays false.
                                    for (DynamicContentSharedResource sharedResourceJoin : article.getSharedResources()) {
                                        SharedResource sharedResource = sharedResourceJoin.getSharedResource().getLatest();
                                        if (sharedResource.getManifestJson() == null || !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                            runToParseSharedResources = true;
                                            break;
                                        }
                                    }
                                    if (runToParseSharedResources) {
                                        needsToRun = true; // need to parse shared resources
                                    } else {
                                        needsToRun = false;
                                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, article.getName());
                                    }
                                }
                            } else {
                                // Elements other than Articles are processed only when they are
                                // shells.
                                if (visibleContentElement.isShell()) {
                                    needsToRun = true; // need to update shell
                                } else {
                                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, visibleContentElement.getClass().getSimpleName(), visibleContentElement.getName());
                                    needsToRun = false;
                                }
                            }
                        } else {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                            needsToRun = false;
                        }
                        return needsToRun;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                        Operation op;
                        // Relies on this stage's check having set a non-null element, and uses
                        // that same element rather than choosing one again.
                        final Entity visibleContentElement = _visibleChildCollectionElement.getContentElement();
                        if (visibleContentElement instanceof Article) {
                            // This is an Article for which we might need to download or parse the manifest
                            Article article = (Article) _visibleChildCollectionElement.getContentElement();
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());
                            op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);
                        } else {
                            // refresh shell collections
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, visibleContentElement.getName());
                            op = visibleContentElement.refresh();
                        }
                        // Both branches resume the created operation here, before it is returned
                        // to the list.
                        op.resume();
                        return op;
                    }
                },


        };

    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The superclass completion runs first. The shared-resource check is then requested only
        // when the resulting state is COMPLETED.
        super.triggerCompletion();
        // when the prefetch card operation list completes, and the card is successful, check to see if the shared resources need to be updated.
        if (getState() == OperationState.COMPLETED) {
            Collection collection;
            final ContentElement contentElement = _card.getContentElement();
            // A collection that opens to content view is checked itself. Otherwise the parent
            // collection of the card's collection element is used; for example, an article card
            // inside collection X checks X.
            if (contentElement instanceof Collection && ((Collection) contentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                collection = (Collection) contentElement;
            } else {
                // slight hack, if the collection does not open to content view, use the card's parent collection
                collection = _card.getCollectionElement().getCollection();
            }
            // When there is no parent collection, no update check is requested.
            if (collection != null) {
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection, new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);
            }
        }
    }
}
