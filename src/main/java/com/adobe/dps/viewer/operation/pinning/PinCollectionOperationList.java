/*
 * Pins one filtered collection as an ordered list of gated steps. First it clears pin flags on
 * prior pinned versions of the same entity. Then it marks the collection in progress, fetches all
 * of its pages, downloads its elements and marks it pinned. Last it unpins the prior versions.
 * Each main step checks the collection's pin state before it runs. An already PINNED collection
 * therefore skips the whole pin sequence, and a step that marks PINNED_WITH_ERROR makes the later
 * in-progress steps no longer qualify. Page-fetch and download failures go to onFailure, which
 * records an unrecoverable DistributionException as PINNED_WITH_ERROR.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionOperationList extends OperationList
{
	@Inject OperationFactory _operationFactory;
	@Inject PinUtils _pinUtils;
	@Inject PinManager _pinManager;
	@Inject DatabaseUtils _databaseUtils;

	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;
	/**
	 * Passed to the set-in-progress step to choose PIN_IN_PROGRESS_SILENT over PIN_IN_PROGRESS.
	 */
	private final boolean _isSilent;
	/**
	 * Lazily filled cache; null means not yet queried.
	 */
	private List<FilteredCollection> _priorPinnedVersions;

	public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent)
	{
		_collectionElement = collectionElement;
		_collection = collection;
		_isSilent = isSilent;
	}

	public Collection getCollection()
	{
		return _collection;
	}

	/**
	 * Queries the database once, for other versions sharing this collection's entity id and
	 * excluding its own id. It then drops those whose pin state is NONE. Both the clear-flags and
	 * unpin steps iterate this same cached list.
	 */
	private List<FilteredCollection> priorPinnedVersions()
	{
		if (_priorPinnedVersions == null)
		{
			_priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(),
			                                                                         _collection.getId());
			// Don't take into account the collections that aren't pinned at
			// all
			Iterator<FilteredCollection> it = _priorPinnedVersions.iterator();
			while (it.hasNext())
			{
				FilteredCollection cpp = it.next();
				if (cpp.isPinStateSet(FilteredCollection.PinState.NONE))
				{
					// Removal goes through the iterator so the list can be filtered while it is
					// being walked.
					it.remove();
				}
			}
		}

		return _priorPinnedVersions;
	}

	private List<OperationListItem> clearPinFlagsOnPriorVersions()
	{
		List<OperationListItem> items = new ArrayList<OperationListItem>();
		// Produces one item per prior pinned version; with none, the list is empty and pinning
		// starts directly.
		for (final FilteredCollection priorVersion : priorPinnedVersions())
		{
			OperationListItem clearPinFlagsOpItem = new OperationListItem()
			{
				// Left empty, so a failure to clear a prior version's flags does not reach this
				// list's onFailure or mark the collection as failed.
				@Override
				public void onFailure(Operation operation) throws Exception
				{
				}

				@Override
				public boolean needsToPerformOperation()
				{
					return true;
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Exception
				{
					// The operation comes from the prior version itself and is resumed here rather
					// than started.
					Operation<OperationProgress> op = priorVersion.getOrCreateClearPinFlagsOperation();
					op.resume();
					return op;
				}
			};

			items.add(clearPinFlagsOpItem);
		}
		return items;
	}

	private List<OperationListItem> unpinPriorVersions()
	{
		List<OperationListItem> items = new ArrayList<OperationListItem>();
		for (final FilteredCollection priorVersion : priorPinnedVersions())
		{
			OperationListItem unpinOpItem = new OperationListItem()
			{

				@Override
				public boolean needsToPerformOperation()
				{
					// Re-checked when the list asks, so a prior version whose pin state has
					// meanwhile become NONE is not unpinned.
					return !priorVersion.isPinStateSet(FilteredCollection.PinState.NONE);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Exception
				{
					return _pinManager.unpinCollection(priorVersion);
				}

				// Empty, so a failed unpin of an older version leaves the new collection's state
				// untouched.
				@Override
				public void onFailure(Operation operation) throws Exception
				{
				}
			};

			items.add(unpinOpItem);
		}
		return items;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		// Packet 1: set collection as PIN_IN_PROGRESS
		OperationListItem setPinInProgressItem = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Perform the operation only if the collection is not pinned or is pinned with error
				return _collection.isPinStateSet(FilteredCollection.PinState.NONE)
				       || _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation<OperationProgress> ret = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
				ret.resume();
				return ret;
			}
		};

		// Packet 2: Fetch all pages of chunks to be pinned
		OperationListItem pinPagedChunksItem = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Runs only once the previous step has set an in-progress state, silent or not.
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
						|| _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation<OperationProgress> ret = _collection.getOrCreatePinPagedChunksOperation();
				ret.resume();
				return ret;
			}

			@Override
			public void onFailure(Operation operation) throws Exception
			{
				// Forwarded to the outer onFailure so an unrecoverable error while fetching pages
				// marks the collection pinned with error.
				PinCollectionOperationList.this.onFailure(operation);
			}
		};

		OperationListItem downloadOpItem = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Perform the operation only while the pin is in progress
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
						|| _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				// Unlike the state steps, the download bucket is newly created by the factory, so
				// it is started rather than resumed.
				Operation<OperationProgress> ret = _operationFactory.createCollectionElementsDownloadOperationBucket(
						_collectionElement,
						_collection);
				ret.start();
				return ret;
			}

			@Override
			public void onFailure(Operation operation) throws Exception
			{
				PinCollectionOperationList.this.onFailure(operation);
			}
		};

		OperationListItem pinnedOpItem = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
						|| _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				// Reached only while still in progress; a failure recorded by onFailure as
				// PINNED_WITH_ERROR keeps this step from running.
				Operation<OperationProgress> ret = _collection.getOrCreateSetPinnedOperation();
				ret.resume();
				return ret;
			}
		};

		// Order matters: clearing prior flags comes first, and unpinning prior versions comes only
		// after the new collection is marked pinned.
		List<OperationListItem> allItems = clearPinFlagsOnPriorVersions();
		allItems.add(setPinInProgressItem);
		allItems.add(pinPagedChunksItem);
		allItems.add(downloadOpItem);
		allItems.add(pinnedOpItem);
		allItems.addAll(unpinPriorVersions());
		return allItems.toArray(new OperationListItem[allItems.size()]);
	}

	/**
	 * Only a DistributionException that PinUtils reports as unrecoverable changes state. Other
	 * throwables, a null throwable and recoverable errors leave the collection in progress.
	 */
	private void onFailure(Operation operation) throws Exception
	{
		// If encountered an unrecoverable error, mark the collection
		// as pinned with error
		Throwable throwable = operation.getThrowable();
		if (throwable instanceof DistributionException)
		{
			if (!_pinUtils.isRecoverableException((DistributionException)throwable))
			{
				Operation<OperationProgress> ret = _collection.getOrCreateSetPinnedWithErrorOperation();
				ret.start();
				// Waits for completion so the PINNED_WITH_ERROR state is set before onFailure
				// returns.
				ret.waitForCompletion();
			}
		}
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.getName();
	}
}
