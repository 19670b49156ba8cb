/*
 * Downloads a shared resource's manifest.json into the resource's folders and then records the
 * JSON part as downloaded. The constructor hands the resource's temp root and root to the base
 * file-list download. doWork resolves the delivery URL and then defers to the inherited doWork.
 * startDownloads reads that URL, so it is only meaningful after doWork has set it. Progress
 * reporting is switched off, every path is accepted, and on success the downloaded flag is
 * persisted; a persistence error is only logged.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {

    private final DynamicContent _dynamicContent;
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    /**
     * Null until doWork resolves it. startDownloads passes it on as the download URL, so doWork
     * must set it first.
     */
    private String _sharedResourceJsonUrl = null;

    public SharedResourceJsonDownloadOperation(final Collection collection, final DynamicContent dynamicContent, final SharedResource sharedResource,
            final DpsDownloadManager dpsDownloadManager, final ThreadUtils threadUtils, final BackgroundExecutor backgroundExecutor,
            final SettingsService settingsService) throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, dpsDownloadManager, threadUtils, backgroundExecutor,
                settingsService);

        // This operation offers neither cancel nor pause.
        _isCancelable = false;
        _isPausable = false;

        _dynamicContent = dynamicContent;
        _sharedResource = sharedResource;
        _sharedResourceId = _sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        // Turns the manifest href into a full delivery URL through the settings service before any
        // inherited work runs.
        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
        // Requests exactly one file named manifest.json. The resource's temp root and root are
        // passed as the two locations, and the dynamic content is passed along with them.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null,
                true, _dynamicContent, null, false);
    }

    /**
     * Progress is not reported for this single-file download.
     */
    @Override
    protected void updateProgress(final OperationProgress operationProgress) {
    }

    @Override
    protected boolean shouldDownload(final String localPath) {
        // No path is ever filtered out, so the one requested file is always fetched.
        return true;
    }

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> tasks) {
        // No progress object is built from the tasks.
        return null;
    }

    @Override
    protected void onOperationSuccess() {
        // Marks the JSON part as downloaded under this operation's _key and then persists it. A
        // SQLException is logged and not rethrown, so the operation still ends as a success even
        // though the flag may not be saved.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s",
                    _sharedResourceId);
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }

}
