/*
 * Forces a paged collection to load every page before its contents are pinned. doWork repeatedly
 * reads the collection's leading chunk and asks the collection to load the next page into it. It
 * blocks until each load finishes and stops when the chunk reports completion. A failed load ends
 * the operation by rethrowing its error. Interruption is checked before each page, so cancel and
 * pause take effect between pages.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress>
{
	private final String _collectionId;
	private final Collection _collection;

	public PinCollectionPagedChunksOperation(Collection collection)
	{
		// The operation is pause-able and cancel-able
		super(false);
		// Cancel and pause are honoured at the checkForInterruption call in the fetch loop.
		_isCancelable = true;
		_isPausable = true;

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		// If the leading chunk is already complete, the loop never runs and only the final log
		// line is written.
		ISignalingPagedChunk chunk = _collection.getLeadingChunk();

		while (!chunk.isComplete())
		{
			checkForInterruption();

			DpsLog.v(DpsLogCategory.PINNING,
			         "Chunk size %d/%d. Fetching the next page of collection %s",
			         chunk.currentSize(),
			         chunk.totalSize(),
			         _collectionId);

			// Each page is fetched synchronously: the load is started here and waited on before
			// its state is inspected.
			Operation<?> op = _collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
			op.waitForCompletion();

			if (op.getState() == OperationState.FAILED)
			{
				Throwable t = op.getThrowable();
				// A failed load without a recorded throwable still fails this operation, using a
				// message that names the collection id.
				if (t == null)
				{
					throw new Exception("Failed to fetch the next page of collection " + _collectionId);
				}
				else
				{
					throw t;
				}
			}

			// The leading chunk is re-read after every page rather than reusing the old reference,
			// so completion is tested on whatever chunk is leading now.
			chunk = _collection.getLeadingChunk();
		}

		DpsLog.v(DpsLogCategory.PINNING,
				"Chunk size %d/%d. Finished fetching pages for collection %s",
				chunk.currentSize(),
				chunk.totalSize(),
				_collectionId);
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
