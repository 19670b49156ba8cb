/*
 * Runs up to two steps for one dynamic content item: the content's own download-and-parse
 * operation list, then a download of its shared resources. Both operations come from the injected
 * OperationFactory. Checking whether the second step is needed has a side effect: it registers
 * this bucket as a purge blocker on each shared resource and records the resource in
 * _sharedResources. The work-done handler then swaps in the resource objects that the download
 * returned. triggerCompletion releases every blocker still recorded, so the map is the list of
 * blocks this bucket holds.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Keyed by entity id and guarded by synchronizing on the map itself. Each value is a resource
     * this bucket has registered a purge blocker on, so triggerCompletion can unregister it.
     */
    private final Map<String, SharedResource> _sharedResources = new HashMap<>();
    /**
     * Holds the latest resource versions found not installed during the shared-resource check. The
     * step is needed only when this list is non-empty.
     */
    private final List<SharedResource> _resourcesToDownload = new ArrayList<>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    /**
     * When true, the shared-resource step runs only if the manifest JSON needs updating.
     */
    private final boolean _isPrefetch;

    public DynamicContentDownloadAndParseOperationBucket(CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        return new OperationBucketItem[] {
                new OperationBucketItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // The step is needed if either condition fails. For example, content that
                        // is installed but not parsed returns true.
                        return !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
                    }

                    @Override
                    public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
                        // The listener and prefetch flag are passed through to the list. The list
                        // is started here, so the caller receives an operation that is already
                        // running.
                        Operation<?> dynamicContentDownloadAndParse =
                                _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent,
                                        _collectionElement, progressListener, _isPrefetch);
                        dynamicContentDownloadAndParse.start();
                        return dynamicContentDownloadAndParse;
                    }
                }, new OperationBucketItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        //  In case our shared resources needs to be updated (  because the DC was updated),
                        //  we will do it in this step.
                        if (_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
                            // A manifest JSON update forces this step even during a prefetch,
                            // because this check comes before the prefetch check.
                            return true;
                        }

                        //  If this is a prefetch operation we don't consider this update to be mandatory.
                        if (_isPrefetch) {
                            return false;
                        }

                        // One lock covers both the map and the download list, so a concurrent
                        // work-done handler cannot interleave with this scan.
                        synchronized (_sharedResources) {
                            // In case we have no sharedresources we can skip.
                            for (DynamicContentSharedResource dc : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                                // Only the latest version is tracked. The blocker is registered
                                // even when the resource is already installed, so it is held until
                                // completion whether or not anything is downloaded.
                                SharedResource sr = dc.getSharedResource().getLatest();
                                _purgeManager.registerPurgeBlocker(sr, DynamicContentDownloadAndParseOperationBucket.this, false);

                                if (!sr.isInstalled()) { // an update or a partial install could exist
                                    _resourcesToDownload.add(sr);
                                }

                                // A second resource with the same entity id overwrites the first
                                // entry. Only the last one is unregistered later.
                                _sharedResources.put(sr.getEntityId(), sr);
                            }
                        }

                        // Example: three resources, all installed, returns false and the step is
                        // skipped. Their three purge blocks stay in place until triggerCompletion.
                        return !_resourcesToDownload.isEmpty();
                    }

                    // When the shared-resource download finishes, this handler refreshes each join
                    // whose latest version is now installed. It then moves the purge blocks onto
                    // the resource objects the download returned.
                    private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>() {
                        @Override
                        public void onDispatch(Operation<OperationProgress> operation) {
                            // The manifest JSON may be null here, so the refresh loop is skipped
                            // in that case. A null latest resource is also skipped.
                            if (_dynamicContent.getManifestJson() != null) {
                                for (DynamicContentSharedResource dc : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                                    SharedResource sr = dc.getSharedResource().getLatest();

                                    if (sr != null) {
                                        if (sr.isInstalled()) {
                                            dc.getSharedResource().update(false);
                                        }
                                    }
                                }
                            }

                            // This cast requires the finished operation to be a
                            // SharedResourcesDownloadOperationList. Any other type throws
                            // ClassCastException.
                            List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation).getSharedResources();

                            synchronized (_sharedResources) {
                                for (SharedResource sharedResource : sharedResources) {
                                    // put returns the entry it replaced. Example: the map holds A1
                                    // under id "x" and the download returns A2 with id "x". A2 is
                                    // registered, then A1 is unregistered. If the same object
                                    // comes back, nothing is unregistered.
                                    SharedResource prev = _sharedResources.put(sharedResource.getEntityId(), sharedResource);

                                    _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);

                                    if (prev != null) {
                                        if (prev != sharedResource) {
                                            _purgeManager.unregisterPurgeBlocker(prev, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                                        }
                                    }
                                }
                            }
                        }
                    };

                    @Override
                    public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
                        Operation<?> sharedResourceOp = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent,
                                _collectionElement,
                                progressListener,
                                _isPrefetch);

                        ((Operation<OperationProgress>) sharedResourceOp).getWorkDoneSignal().add(_workDoneHandler);

                        sharedResourceOp.start();
                        return sharedResourceOp;
                    }
                }
        };
    }

    /**
     * Returns the live map, not a copy. The lock covers only reading the reference, so callers
     * that iterate it while the handler may write need to lock the returned map themselves.
     */
    public Map<String, SharedResource> getSharedResources() {
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    /**
     * No extra work on success; blocker cleanup happens in triggerCompletion.
     */
    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    /**
     * Trigger the completion of this bucket.
     * We need to remove the PurgeBlocks that this bucket created.
     * @throws OperationException
     */
    @Override
    protected void triggerCompletion() throws OperationException {
        try {
            // The base completion runs first. The finally block releases the purge blocks even if
            // it throws OperationException.
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                for (SharedResource sharedResource : _sharedResources.values()) {
                    // Unregisters every tracked resource. The map is not cleared afterwards.
                    _purgeManager.unregisterPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id is used as the description for this bucket's thread.
        return _dynamicContent.getId();
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        //  We do not create any progress handler in this operation.
        return null;
    }
}
