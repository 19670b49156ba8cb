/*
 * Chains the three steps that bring a shared resource onto the device: downloading its manifest
 * JSON, parsing it, and downloading the files it lists. getItems returns the steps in that order,
 * each paired with a check on the shared resource's state that reports whether the step still has
 * work to do. Each step obtains its operation from the shared resource through a get-or-create
 * call and resumes it before returning it.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;

/**
 * This class is used to download a shared resource associated with a dynamic content.
 * <p/>
 * It consists of 3 parts:
 * 1. Download the manifest json of the shared resource.
 * 2. Parse the manifest json.
 * 3. Download all entries mentioned in the manifest json.
 */
public class SharedResourceDownloadOperationList extends OperationList {

    /**
     * The collection and dynamic content are only passed to the JSON download step.
     */
    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final SharedResource _sharedResource;

    public SharedResourceDownloadOperationList(final Collection collection, final DynamicContent dynamicContent, final SharedResource sharedResource, final FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {

        return new OperationListItem[]{
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Not needed once the JSON part is flagged downloaded.
                        return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        FileListDownloadOperation operation = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
                        // The operation is resumed before being returned, as in the other two
                        // steps.
                        operation.resume();
                        return operation;
                    }
                },
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Needed whenever no parsed manifest is held in memory, even if the JSON
                        // was downloaded earlier, because the file download step reads the parsed
                        // manifest's resources.
                        return _sharedResource.getManifestJson() == null;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        Operation operation = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                        operation.resume();
                        return operation;
                    }
                },
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Not needed once SharedResourceDownloadOperation has set the resources
                        // flag in its success handler.
                        return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        // The progress listener goes only to this step, whose progress is the
                        // summed byte length of completed files.
                        SharedResourceDownloadOperation operation = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                        operation.resume();
                        return operation;
                    }
                },
        };
    }
}
