package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the files of one dynamic content item, limited to resources listed in its manifest.
 * Every file is fetched relative to the same manifest delivery URL.
 */
public abstract class AbstractDynamicContentDownloadOperation extends
        FileListDownloadOperation {

    protected final DynamicContent _dynamicContent;
    protected final String _dynamicContentId;
    protected final String _dynamicContentClass;
    protected final Collection _parentCollection;
    protected final Map<String, Resource> _validResources;
    private final String _manifestDownloadUrl;
    private final boolean _isLegacyArticle;
    
    public AbstractDynamicContentDownloadOperation(
            DynamicContent dynamicContent, Collection parentCollection,
            DownloadTaskProgressListener downloadTaskProgressListener,
            DpsDownloadManager downloadManager, ThreadUtils threadUtils,
            BackgroundExecutor executor, SettingsService settingsService,
            boolean wifiOnly) throws IOException {
        super(wifiOnly, dynamicContent.getTempRoot(), dynamicContent.getRoot(),
                downloadTaskProgressListener, downloadManager, threadUtils,
                executor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();
        _parentCollection = parentCollection;
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        // A null manifest leaves _validResources null, which shouldDownload treats as "download
        // every resource".
        _validResources = (manifest == null) ? null : manifest.resources;
        // Resolved once here; every download started through prepareAndStartDownload uses this
        // same base URL.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
        // Only Article instances can be legacy; every other content type is always false here.
        _isLegacyArticle = dynamicContent instanceof Article &&
                ((Article) _dynamicContent).isLegacyFolioFormat();
    }
    
    @Override
    protected Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(
            HashMap<File, DpsDownloadTask> requestedDownloadTasks) {
        
        // Legacy folio format articles do not report download progress
        if (_isLegacyArticle) {
            // Returning null means this operation reports no progress object at all.
            return null;
        }
        
        // The maximum is the sum of manifest lengths of the requested tasks, e.g. resources of
        // 1000 and 250 give 1250. A task without a source href, or one missing from the manifest,
        // adds nothing.
        int maxDownloadProgress = 0;
        for (DpsDownloadTask task : requestedDownloadTasks.values()) {
            String sourceHref = _taskToSourceMap.get(task);
            if (sourceHref != null && _validResources != null) {
                final Resource resource = _validResources.get(sourceHref);
                if (resource != null) {
                    maxDownloadProgress += resource.length;
                } else {
                    DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD,
                            "Failed to find a matching resource in the manifest resource list."
                                    +" This resource will not contribute to maximum download progress. %s",
                            sourceHref);
                }
            }
        }
        return new FileListDownloadProgress(maxDownloadProgress);
    }

    /**
     * This method will prepare a download for the article resource specified
     * and then start the download through the download manager.
     * The specified resource can be null in order to prevent exceptions when
     * accessing resources that are unexpectedly missing, or not required.
     * 
     * @return Either a reference to the resulting download task, or null if the
     *         resource is null
     */
    protected final DpsDownloadTask prepareAndStartDownload(
            Resource resource,
            boolean canRestartCorruptDownload,
            boolean renameTempFileOnFailure)
            throws IOException {
        // A missing resource yields null instead of throwing, so optional manifest entries can be
        // passed straight in.
        if (resource == null) {
            return null;
        }
        return prepareAndStartDownload(resource.href, resource.md5, canRestartCorruptDownload, renameTempFileOnFailure);
    }
    
    /**
     * This method will prepare a download for the article resource specified
     * and then start the download through the download manager.
     * 
     * @return Either a reference to the resulting download task, or null if the resource href is null
     */
    protected final DpsDownloadTask prepareAndStartDownload(
            String  resourceHref,
            String resourceMd5,
            boolean canRestartCorruptDownload,
            boolean renameTempFileOnFailure)
            throws IOException {
        // A null href also yields null, and no download is started.
        if (resourceHref == null) {
            return null;
        }

        return prepareAndStartDownload(_manifestDownloadUrl, resourceHref,
                resourceMd5, canRestartCorruptDownload, _dynamicContent,
                _parentCollection, renameTempFileOnFailure);
    }

    /**
     * Determines if the resource href represents a resource that needs to be
     * downloaded based on the manifest. If the manifest does not exist, every
     * resource is downloaded.
     * 
     * @param resourceHref A resource href to be tested
     * @return True if the resource should be downloaded, false otherwise
     */
    @Override
    protected boolean shouldDownload(final String resourceHref) {
        // With a manifest, only hrefs that are keys of its resources map pass; without one, every
        // href passes.
        return _validResources == null || _validResources.containsKey(resourceHref);
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
