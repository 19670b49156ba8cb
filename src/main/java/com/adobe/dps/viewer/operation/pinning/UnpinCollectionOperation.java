/*
 * Clears the pin state of one collection and lifts the purge blockers that pinning placed on it
 * and on its children. doWork sets the state to NONE and persists it. While it holds a purge
 * operation blocker, it walks every element of each chunk returned by the collection, unregisters
 * the collection as a blocker for each purgeable child, and then does the same for the collection
 * itself. Finally it dismisses any download notification for the collection. The two injected
 * fields must be filled before doWork runs.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import javax.inject.Inject;

/**
 * This operation is responsible for removing the pin state from a Collection.
 */
public class UnpinCollectionOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    /**
     * Captured at construction so that logging and getThreadDescription read a fixed id instead of
     * calling into the collection again.
     */
    private final String _collectionId;

    @Inject
    PurgeManager _purgeManager;
    @Inject
    PinUtils _pinUtils;
    

    public UnpinCollectionOperation(final FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The NONE state is set and persisted before any blocker changes, so the stored state
        // already reads unpinned by the time blockers are lifted.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();

        // unregister children from the pinned collection blocker.
        _purgeManager.addPurgeOperationBlocker(this);
        for (final ISignalingPagedChunk chunk : _collection.getChunks().getChunks()) {
            for (final CollectionElement ce : chunk.getElements()) {
                final ContentElement child = ce.getContentElement();
                // Elements that are not Purgeable never had a blocker registered through this
                // path, so they are skipped.
                if (child instanceof Purgeable) {
                  _purgeManager.unregisterPurgeBlocker((Purgeable) child, _collection, true, false);
                }
            }
        }
        // unregister the collection as it can no longer have the pinned collection blocker.
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        _purgeManager.removePurgeOperationBlocker(this);
        
        //The swipeable down notification might be showing, if so, dismiss it
        _pinUtils.dismissSwipeableDownloadNotification(_collection);

    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
