/*
 * Records a failed pin by setting the collection's state to PINNED_WITH_ERROR and persisting it.
 * The write is skipped when that state is already set. The pin list runs this synchronously from
 * its failure handler.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedWithErrorOperation(FilteredCollection collection)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		// If the collection is already pinned with error,
		// don't bother setting the PINNED_WITH_ERROR flag.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
		{
			DpsLog.v(DpsLogCategory.PINNING,
					"Setting flag %s on Collection %s",
					FilteredCollection.PinState.PINNED_WITH_ERROR,
					_collectionId);
			// The state change and persist happen together, so a later pin attempt reads
			// PINNED_WITH_ERROR and retries.
			_collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
