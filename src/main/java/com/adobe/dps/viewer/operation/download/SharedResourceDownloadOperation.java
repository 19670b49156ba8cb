/*
 * Downloads every file listed in a shared resource's manifest, writing to its temp root and
 * finishing under its root. Before queuing downloads, startDownloads tries to reuse files from
 * other stored versions of the same shared resource: for each version whose JSON is downloaded it
 * loads that manifest from memory or from manifest.json on disk, indexes its resources by md5, and
 * asks the file utilities to copy matches while a purge blocker holds that version. Every manifest
 * resource is then queued in priority order, with its entry name recorded so getOperationProgress
 * can sum expected byte lengths. On success the resources part is flagged and persisted.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.articlemodel.parser.ArticleReaderException;
import com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

/**
 * This class is responsible for downloading the contents of the shared resource
 */
public class SharedResourceDownloadOperation extends FileListDownloadOperation {

    /**
     * Cached id used in each log line and as the thread description.
     */
    private final String _sharedResourceId;
    @Inject
    PurgeManager _purgeManager;
    /**
     * Collaborators passed through the constructor rather than injected: lookup of other versions,
     * file creation and copying, stream opening, and manifest parsing.
     */
    private final DatabaseUtils _databaseUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;
    /* Manifest resources keyed by entry name.
     * Used to compute the maximum download progress.
     * */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();
    /**
     * The shared resource being downloaded; it provides the roots, the manifest, the download
     * flags, and is the purgeable this operation reports.
     */
    private final SharedResource _sharedResource;

    public SharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener listener, DpsDownloadManager downloadManager, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, SettingsService settingsService, DatabaseUtils databaseUtils, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) throws IOException {
        // The shared resource's temp root and final root become the base file-list download's
        // source and target directories.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), listener, downloadManager, threadUtils, backgroundExecutor, settingsService);

        _isCancelable = false; //we can not cancel a SR download
        _isPausable = false; //we can not pause a SR download
        _databaseUtils = databaseUtils;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;

        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }


    @Override
    protected void startDownloads() throws IOException, ArticleReaderException, SQLException {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

        // An installed shared resource needs nothing, so no reuse is attempted and no downloads
        // are queued.
        if (_sharedResource.isInstalled()) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
            return;
        }

        // Start index for cutting entry names out of resource hrefs: if the manifest href is 20
        // characters long this is 19, and each entry name is the resource href from index 19 on.
        // Each resource href must be at least that long or substring throws.
        int manifestJsonHrefLength = _sharedResource.getManifestJsonHref().length() - 1;
        // This collection of the current manifest's resources is both the copy target list and the
        // source of the download queue; the manifest must be loaded here.
        Collection<Resource> prioritizedResourceCollection = _sharedResource.getManifestJson().resources.values();

        List<SharedResource> sharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
        // A null or empty result skips reuse and goes straight to queuing all downloads.
        if (sharedResources != null && !sharedResources.isEmpty()) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s", sharedResources.size(), _sharedResourceId);

            // Becomes true if any copy call returns true, and then triggers a recompute of the
            // purgeable size.
            boolean copiedResources = false;

            for (SharedResource priorSharedResource : sharedResources) {
                /* Since we might be accessing files from this 'priorSharedResource' we need to benefit from purge-blocking.
                 * So that we avoid purging while we are copying things from this 'priorSharedResource'.
                 * */
                _purgeManager.registerPurgeBlocker(priorSharedResource, this, false);

                try {
                    /* Verify that we have anything downloaded for this version. */
                    if (priorSharedResource.isDownloaded((SharedResource.DownloadPart.JSON))) {
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s", priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());

                        ManifestJsonDescriptor priorSharedResourceManifestJson = priorSharedResource.getManifestJson();

                        /* The prior version's manifest isn't loaded, so read it from disk. */
                        if (priorSharedResourceManifestJson == null) {
                            String priorSharedResourceFileSystemRoot = priorSharedResource.getRoot().getAbsolutePath();
                            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), priorSharedResourceFileSystemRoot);

                            // The path is the prior version's absolute root plus manifest.json.
                            File manifestJsonFile = _fileUtils.createFile(priorSharedResourceFileSystemRoot + File.separatorChar + "manifest.json");
                            InputStream manifestJsonInputStream = _streamFactory.createFileInputStream(manifestJsonFile);
                            priorSharedResourceManifestJson =_manifestJsonReader.readManifestJson(manifestJsonInputStream);
                        }

                        // Keyed by md5 so prior files are matched by checksum rather than by name;
                        // if two prior resources share an md5, the later one in iteration order
                        // replaces the earlier.
                        HashMap<String, Resource> priorResourceCollection = new HashMap<String, Resource>();
                        for (Resource resource : priorSharedResourceManifestJson.resources.values()) {
                            priorResourceCollection.put(resource.md5, resource);
                        }
                        // Computed the same way as the current version's start index, so the prior
                        // version's entry names are cut consistently.
                        int priorSharedResourceManifestJsonHrefLength = priorSharedResource.getManifestJsonHref().length() - 1;
                        // The non-short-circuit |= keeps the flag true once set while still
                        // running the copy for each later version.
                        copiedResources |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource, priorResourceCollection, priorSharedResourceManifestJsonHrefLength, _sharedResource, prioritizedResourceCollection, manifestJsonHrefLength);
                    }
                } catch (Exception e) {
                    // A failure with one version is logged and the loop moves on to the next;
                    // downloads are still queued afterwards.
                    DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%\"", priorSharedResource.getId());
                } finally {
                    // Runs in finally so the prior version is unblocked even when reading or
                    // copying throws.
                    _purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
                }
            }

            if (copiedResources) {
                // The size is recomputed only when something was copied into the new version.
                _purgeManager.updatePurgeableSize(_sharedResource);
            }

        } else {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
        }

        // Resources are ordered by their natural ordering, so Resource must be Comparable; poll
        // returns the least element first and null once the queue is empty, which ends the loop.
        PriorityQueue<Resource> resourceQueue = new PriorityQueue<Resource>(prioritizedResourceCollection);
        while (true) {
            Resource resource = resourceQueue.poll();
            if (resource != null) {
                String resourceDeliveryPath = _settingsService.createDeliveryUrl(resource.href);
                String entryName = resource.href.substring(manifestJsonHrefLength);
                // Recording the entry lets getOperationProgress find this resource's length later;
                // a repeated entry name replaces the earlier resource.
                _validResources.put(entryName, resource);
                // Each entry is started with its delivery URL, the temp and final roots, and the
                // resource md5.
                this.prepareAndStartDownload(resourceDeliveryPath, _sharedResource.getTempRoot(), _sharedResource.getRoot(), entryName, resource.md5, true, _sharedResource, null, false);
            } else {
                break;
            }
        }
    }

    @Override
    public boolean cancel() {
        // Only adds a log line; cancel, pause and resume are still forwarded to the base class
        // even though the constructor marks this operation as neither cancelable nor pausable.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // Sets the resources flag that SharedResourceDownloadOperationList checks to skip this
        // step; a failed persist is only logged, so success is still reported.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);

    }

    @Override
    protected void onOperationFailure() {
        // Only logs; no flag is changed, so the resources part stays undownloaded.
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> filteredCompletedTasks) {
        // Sums the manifest byte lengths of the given completed tasks as the maximum progress
        // value, for example two entries of length 100 and 250 give 350. Tasks with no entry in
        // the task map are skipped silently, and entry names missing from _validResources are
        // skipped with a warning.
        int maxValue = 0;
        for (DpsDownloadTask task : filteredCompletedTasks.values()) {
            String entryName = _taskToSourceMap.get(task);
            if (entryName != null) {
                Resource resource = _validResources.get(entryName);
                if (resource != null) {
                    maxValue += resource.length;
                } else {
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", entryName);
                }
            }
        }
        return new FileListDownloadProgress(maxValue);
    }

    @Override
    public String getThreadDescription() {
        return _sharedResourceId;
    }

    @Override
    protected boolean shouldDownload(String entryName) {
        // Every entry is downloaded; there is no filtering by name.
        return true;
    }
}
