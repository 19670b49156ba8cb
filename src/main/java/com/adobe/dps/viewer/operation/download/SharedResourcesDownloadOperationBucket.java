/*
 * Groups the per-resource downloads for one dynamic content into a bucket. getItems builds one
 * item for each shared resource in the given list. An item runs only when its resource is not
 * installed, and submitting it creates and starts that resource's download operation list through
 * the injected factory. _operationFactory is set by field injection, so injection must happen
 * before any item is submitted. The success and failure hooks do nothing, and no initial progress
 * is supplied.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

    /**
     * Filled by field injection, not by the constructor.
     */
    @Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    public SharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No starting progress is given to the bucket.
        return null;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        List<OperationBucketItem> ret = new ArrayList<OperationBucket.OperationBucketItem>();
        for (final SharedResource sharedResource : _sharedResources) {
            OperationBucketItem item = new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Checked for each item, so resources that are already installed are skipped.
                    return !sharedResource.isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
                    // Passes the listener given to the constructor, not the progressListener
                    // argument of this method.
                    Operation operation = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent,
                            sharedResource, _progressListener);
                    operation.start();
                    return operation;
                }

            };
            ret.add(item);
        }

        // Copies the items into an array of the same size. An empty resource list yields an empty
        // array.
        OperationBucketItem[] retArray = new OperationBucketItem[ret.size()];

        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = ret.get(i);
        }

        return retArray;
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

}
