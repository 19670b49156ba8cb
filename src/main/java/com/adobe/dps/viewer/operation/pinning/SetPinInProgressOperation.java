/*
 * Marks a filtered collection as having a pin in progress and persists the change. A silent
 * request writes PIN_IN_PROGRESS_SILENT and any other writes PIN_IN_PROGRESS. A collection already
 * PINNED is left unchanged, so re-running a pin never demotes a finished one.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;
	private final boolean _isSilent;

	public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
		_isSilent = isSilent;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// If the collection has already been pinned,
		// don't bother setting the PIN_IN_PROGRESS flag.
		if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
		{
			FilteredCollection.PinState pinMode;
			// The silent flag is fixed at construction, so one operation always writes the same
			// state.
			if (_isSilent)
			{
				pinMode = FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT;
			}
			else
			{
				pinMode = FilteredCollection.PinState.PIN_IN_PROGRESS;
			}

			DpsLog.v(DpsLogCategory.PINNING,
					"Setting flag %s on Collection %s",
					pinMode,
					_collectionId);
			// Uses the operation's _key and itself as arguments to setPinState, then persists so
			// the state outlives the in-memory object.
			_collection.setPinState(_key, this, pinMode);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
