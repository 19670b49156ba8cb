/*
 * Runs the shared-resource steps for one dynamic content as an array of four items. They download
 * the manifest JSON, parse it (reusing the content's parse operation), choose and download the
 * referenced shared resources, and record the shared resources on the content. Each item checks
 * its own need first: sideloaded content skips all four, and prefetch skips the last two. The
 * third item's check reads the parsed manifest and fills both resource lists that its submit hands
 * to the bucket. Every resource it chooses gets a purge blocker, which triggerCompletion releases
 * even if completion throws.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationList extends OperationList {

    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject NetworkUtils _networkUtils;

    /**
     * Every resource chosen by the third item's check, whether installed or not. Each holds a
     * purge blocker until triggerCompletion, and the list is guarded by its own monitor.
     */
    private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
    /**
     * The subset of _sharedResources that is not yet installed; this is the list the bucket
     * receives.
     */
    private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    /**
     * When true, items three and four both report no work, so a prefetch stops once the manifest
     * is parsed.
     */
    private final boolean _isPrefetch;

    public SharedResourcesDownloadOperationList(final DynamicContent dynamicContent, final CollectionElement collectionElement,
            final FileListDownloadOperation.DownloadTaskProgressListener progressListener, final boolean isPrefetch) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem[] ret = new OperationListItem[] {
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Needed unless the content is sideloaded or its SHARED_RESOURCE_OBJECTS
                        // part is already recorded as downloaded.
                        return !SharedResourcesDownloadOperationList.this._dynamicContent.isSideloaded()
                                && !SharedResourcesDownloadOperationList.this._dynamicContent
                                        .isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        Operation<OperationProgress> operation = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent,
                                _collectionElement.getCollection());
                        operation.start();
                        return operation;
                    }
                },
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        if (SharedResourcesDownloadOperationList.this._dynamicContent.isSideloaded()) {
                            return false;
                        }
                        // If the manifest json hasn't been parsed or the shared resources haven't been registered,
                        // we need to perform this operation
                        if (SharedResourcesDownloadOperationList.this._dynamicContent.getManifestJson() == null
                                || SharedResourcesDownloadOperationList.this._dynamicContent.getManifestJson().sharedResourcesMap
                                        .size() != SharedResourcesDownloadOperationList.this._dynamicContent.getSharedResources().size()) {
                            // For example, a parsed map of 3 entries against 2 registered
                            // resources gives 3 != 2, so the parse runs again.
                            return true;
                        }
                        // Otherwise only when a shared resource update should be tried
                        return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws DoubleStartException {
                        @SuppressWarnings("unchecked")
                        Operation<OperationProgress> operation = (Operation<OperationProgress>) _dynamicContent
                                .getOrCreateManifestJsonParseOperation(_collectionElement);
                        // The operation may already exist on the content, so it is resumed rather
                        // than started.
                        operation.resume();
                        return operation;
                    }
                },
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // This check calls getManifestJson() on the content, so it relies on the
                        // parse item having set the manifest.
                        if (SharedResourcesDownloadOperationList.this._dynamicContent.isSideloaded() || _isPrefetch) {
                            return false;
                        }
                        // Online state is read once before the loop, so every resource in this
                        // pass uses the same answer.
                        boolean isOnline = _networkUtils.isOnline();
                        // Both lists are filled under the same lock that getSharedResources and
                        // triggerCompletion take.
                        synchronized (_sharedResources) {
                            for (DynamicContentSharedResource sharedResourceRef : _dynamicContent.getManifestJson().sharedResourcesMap
                                    .values()) {
                                UnversionedReference<SharedResource> ref = sharedResourceRef.getSharedResource();
                                SharedResource _current = ref.getCurrent();
                                SharedResource _latest = ref.getLatest();

                                // Offline, fall back to the installed current version if the latest isn't installed
                                SharedResource sharedResource;
                                // For example, offline with latest not installed and current
                                // installed selects current. Online, or offline with neither
                                // version installed, selects latest.
                                if (!isOnline && !_latest.isInstalled() && _current.isInstalled()) {
                                    sharedResource = _current;
                                } else {
                                    sharedResource = _latest;
                                }
                                // Blocks purging of the chosen version on behalf of this list;
                                // triggerCompletion releases it.
                                _purgeManager.registerPurgeBlocker(sharedResource, SharedResourcesDownloadOperationList.this, false);
                                if (!sharedResource.isInstalled()) {
                                    _sharedResourcesToDownload.add(sharedResource);
                                }
                                _sharedResources.add(sharedResource);
                            }
                            // Needed only if at least one chosen resource is missing. For example,
                            // 3 referenced resources that are all installed give false, and no
                            // bucket is created.
                            return !_sharedResourcesToDownload.isEmpty();
                        }
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws DoubleStartException {
                        @SuppressWarnings("unchecked")
                        Operation<OperationProgress> operation = _operationFactory
                                .createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent,
                                        _sharedResourcesToDownload, _progressListener);
                        operation.start();
                        return operation;
                    }
                },
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Same condition as the first item, with the prefetch flag added.
                        return !_dynamicContent.isSideloaded() && !_isPrefetch
                                && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        // Built from the content alone; it does not receive the lists filled
                        // above.
                        Operation<OperationProgress> operation = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
                        operation.start();
                        return operation;
                    }
                }
        };
        return ret;
    }

    public List<SharedResource> getSharedResources() {
        synchronized (_sharedResources) {
            // Returns the live list, not a copy. The lock covers only this read, so a caller
            // iterating the list is not protected by it.
            return _sharedResources;
        }
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The finally block releases every purge blocker taken in the third item's check, even if
        // the base completion throws. When that check never ran, as for sideloaded content or a
        // prefetch, the list is empty and nothing is released.
        try {
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                for (SharedResource sharedResource : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, false);
                }
            }
        }
    }
}
