/*
 * Sets a filtered collection's pin state to PINNED and persists it. The write is skipped when
 * PINNED is already set, so the operation can run repeatedly with the same result.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public SetPinnedOperation(FilteredCollection collection)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		// If the collection has already been pinned,
		// don't bother setting the PINNED flag.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
		{
			DpsLog.v(DpsLogCategory.PINNING,
					"Setting flag %s on Collection %s",
					FilteredCollection.PinState.PINNED,
					_collectionId);
			// The in-memory state is changed first and persist is called after, so the stored
			// state matches it.
			_collection.setPinState(_key, this, FilteredCollection.PinState.PINNED);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
