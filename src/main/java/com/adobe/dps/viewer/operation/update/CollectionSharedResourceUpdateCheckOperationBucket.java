/*
 * Presents the shared resources of one collection as items of an OperationBucket, so their update
 * checks can be driven as a group. getItems queries SharedResourceUtils each time it is called and
 * wraps every reference in an anonymous item. Each item decides whether a check is needed and,
 * when asked, requests a SHARED_RESOURCE_UPDATE_CHECK from the operation manager and resumes the
 * returned operation. The success and failure hooks do no work, and no initial download progress
 * is supplied.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket
{
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;
    
    public CollectionSharedResourceUpdateCheckOperationBucket(Collection collection, OperationFactory operationFactory,
                                                              SharedResourceUtils sharedResourceUtils) {
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        // The set is read when getItems runs, so the items match the collection's resources at
        // that moment. An empty set yields an empty array.
        Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
        for (final UnversionedReference<SharedResource> sharedResourceRef : sharedResources)
        {
            itemList.add(new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation() {
                    // Uses the same rule as CollectionSharedResourceUpdateCheckOperation: a
                    // reference with shouldTryAutoUpdate true needs no separate check.
                    return !sharedResourceRef.shouldTryAutoUpdate();
                }
                
                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception 
                {
                    // Unlike the non-bucket operation, this passes true as the last argument. The
                    // returned operation is then resumed here rather than left to the manager.
                    Operation operation = _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, 
                                                                             sharedResourceRef, 
                                                                             new SharedResourceUpdateCheckOperationCreator(sharedResourceRef, _collection, _operationFactory), true);
                    // The manager can return null. In that case nothing is resumed and the null is
                    // handed back to the bucket unchanged.
                    if (operation != null) {
                        operation.resume();
                    }
                    return operation;
                }
            });
        }
        // The array is sized to the list, so it holds exactly one item per shared-resource
        // reference.
        return itemList.toArray(new OperationBucketItem[itemList.size()]);
    }

    @Override
    protected void onOperationSuccess() {
        // No post operation work when the operation of this bucket completes
    }

    @Override
    protected void onOperationFailure() {
        // No post operation work when the operation of this bucket fails
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returning null means the bucket starts without any prior download progress.
        return null;
    }

}
