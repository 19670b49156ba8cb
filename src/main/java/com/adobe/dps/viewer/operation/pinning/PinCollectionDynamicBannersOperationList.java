/*
 * Builds the operation list that keeps every dynamic banner of a collection installed and current.
 * getItems walks every chunk and element of the collection and wraps each DynamicBanner in an
 * item. When the list asks, the item decides whether work is needed. If it is, the item starts the
 * factory's update-and-download operation for that banner. Other element types are skipped, so a
 * collection with no banners yields an empty array.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionDynamicBannersOperationList extends OperationList
{
	/**
	 * Decides whether a banner's manifest JSON is stale; filled by injection before getItems runs.
	 */
	@Inject SharedResourceUtils _sharedResourceUtils;
	@Inject OperationFactory _operationFactory;
	
	/**
	 * Collection whose banners are pinned; its id also labels the worker thread.
	 */
	private final Collection _collection;
	
	public PinCollectionDynamicBannersOperationList(Collection collection)
	{
		super();
		_collection = collection;
	}
	
	@Override
	protected OperationListItem[] getItems()
	{
		// One update and download operation per dynamic banner of the collection
		List<OperationListItem> operationListItemList = new ArrayList<OperationListItem>();

		for (ISignalingPagedChunk chunk : _collection.getChunks().getChunks())
		{
			// The element list is fetched through getElementsClone, and each element is captured
			// final so the anonymous item can pass it to the factory later.
			for (final CollectionElement ce : chunk.getElementsClone())
			{
				ContentElement re = ce.getContentElement();
				if (re instanceof DynamicBanner)
				{
					final DynamicBanner banner = (DynamicBanner) re;
					OperationListItem operationListItem = new OperationListItem()
					{

						@Override
						public boolean needsToPerformOperation()
						{
							// Checks run from cheapest to most detailed, and the first that holds
							// returns true: the banner itself not installed, then its manifest
							// needing an update, then any shared resource not installed.
							if (banner.isInstalled() == false)
							{
								return true;
							}

							// The manifest json needs an update
							if (_sharedResourceUtils.shouldUpdateManifestJson(banner))
							{
								return true;
							}

							// Only reached when the banner is installed and its manifest is
							// current, so the manifest's shared-resource map is read as it now
							// stands.
							java.util.Collection<DynamicContentSharedResource> sharedResources = banner
									.getManifestJson().sharedResourcesMap
									.values();
							for (DynamicContentSharedResource dcsr : sharedResources)
							{
								// The latest version of each shared resource is checked, so an
								// installed older version still counts as needing work.
								SharedResource sharedResource = dcsr
										.getSharedResource().getLatest();
								if (!sharedResource.isInstalled())
								{
									return true;
								}
							}
							return false;
						}

						@Override
						public Operation<OperationProgress> submitOperation() throws Exception
						{
							Operation<OperationProgress> operation = _operationFactory.
									createDynamicContentUpdateAndDownloadOperationList(
										_collection,
										ce,
										banner,
										false
								);
							// The factory returns the operation unstarted, so it is started here
							// before being handed back to the list.
							operation.start();
							return operation;
						}
					};
					operationListItemList.add(operationListItem);
				}
			}
		}
		// Copies the list into an array of the same size, giving a zero-length array when no
		// banner was found.
		OperationListItem operationListItemArray[] = new OperationListItem[operationListItemList.size()];
		for (int i = 0; i < operationListItemArray.length; i++)
		{
			operationListItemArray[i] = operationListItemList.get(i);
		}
		return operationListItemArray;
	}
	
	@Override
	public String getThreadDescription()
	{
		return _collection.getId();
	}

}
