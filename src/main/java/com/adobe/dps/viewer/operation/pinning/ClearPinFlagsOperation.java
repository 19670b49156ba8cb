/*
 * Resets the collection's pin state to NONE and then persists it, using the collection's id as the
 * thread description.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

/**
 * Operation that clears the pin state of a Collection and persists it.
 */
public class ClearPinFlagsOperation extends Operation<OperationProgress> {

    private final String _collectionId;
    private final FilteredCollection _collection;

    public ClearPinFlagsOperation(FilteredCollection collection) {
        super(true);

        _collection = collection;
        // The id is read once here and reused for both the log message and the thread description.
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The state is set before persist() so that the saved record holds NONE; the inherited
        // _key and this operation are passed along with the new state.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();
    }


    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
