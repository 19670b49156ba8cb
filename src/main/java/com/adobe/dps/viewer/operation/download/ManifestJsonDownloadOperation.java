/*
 * Downloads a single file, manifest.json, for one dynamic content item using the inherited
 * download machinery. doWork builds the file's URL from the settings service's delivery URL and
 * stores it, then continues with the superclass work. startDownloads reads that stored URL, so it
 * depends on doWork having set it. The start and success hooks log and send reports through
 * UriUtils when a logging service and an id are present. The failure hook sends an analytics event
 * whose kind depends on the content type.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Downloads the manifest.json of a dynamic content item.
 */
public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation
{
    @Inject
    LoggingService _loggingService;

    @Inject
    ChromeCustomization _chromeCustomization;
    
    /**
     * This URL stays null until doWork has built it, and startDownloads reads it.
     */
    private String _manifestJsonUrl = null;

    public ManifestJsonDownloadOperation(final DynamicContent dynamicContent,
            final Collection parentCollection,
            final DpsDownloadManager downloadManager,
            final ThreadUtils threadUtils,
            final SettingsService settingsService)
            throws IOException
    {
        super(dynamicContent, parentCollection, null, downloadManager, threadUtils,
                null, settingsService, false);
    }

    @Override
    public void doWork() throws Throwable
    {
        // The interruption check runs before the delivery URL is built.
        checkForInterruption();
        // Construct the manifest.json URL
        _manifestJsonUrl = _settingsService
                .createDeliveryUrl(_dynamicContent.getContentHref());
        // A null delivery URL stops the operation with an exception here, before any download
        // starts.
        if (_manifestJsonUrl == null)
            throw new IllegalStateException(
                    "Missing manifest json url. Was a content refresh operation performed?");
        // For example, if createDeliveryUrl returns "base", the stored URL becomes
        // "base/manifest.json".
        _manifestJsonUrl += "/manifest.json";
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Beginning manifest json download for %s", _dynamicContentId);

        // The start report is sent only when the logging service was injected and the content has
        // an id.
        if (_loggingService != null && _dynamicContentId != null)
            new UriUtils().finishStartedReport(_dynamicContentClass,
                    _dynamicContentId, _loggingService, _dynamicContent);

        // The file is downloaded to the content's temp root under the name "manifest.json", with
        // the content's final root passed as the destination root.
        prepareAndStartDownload(_manifestJsonUrl,
                _dynamicContent.getTempRoot(), _dynamicContent.getRoot(),
                "manifest.json", null, true,
                _dynamicContent, _parentCollection, false);
    }
    
    @Override
    protected void onOperationSuccess()
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Successful manifest json download for %s", _dynamicContentId);

        // This uses the same guard as the start report, so a success report is skipped when there
        // is no logging service or no id.
        if (_loggingService != null && _dynamicContentId != null)
            new UriUtils().finishSuccessReport(_dynamicContentClass,
                    _dynamicContentId, _loggingService, _dynamicContent);
    }

    @Override
    protected void onOperationFailure()
    {
        final String message =
                "Failed manifest json download for " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, message);

        // Article content sends an ArticleDownloadError event and DynamicBanner content sends a
        // DynamicBannerDownloadError event. Any other type only writes an error log, with no
        // analytics event.
        if (_dynamicContent instanceof Article)
        {
            // Analytics
            final LoggingServiceParameterBuilder params = _loggingService
                    .createLogBuilder();
            params.setEntityId(_dynamicContentId);
            params.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError);
            params.setMessage(message);
            params.send();
        }
        else if (_dynamicContent instanceof DynamicBanner)
        {
            // Analytics
            final LoggingServiceParameterBuilder params = _loggingService
                    .createLogBuilder();
            params.setEntityId(_dynamicContentId);
            params.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError);
            params.setMessage(message);
            params.send();
        }
        else
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE,
                    "Unexpected DynamicContent type: %s for: %s",
                    _dynamicContent.getClass().getSimpleName(),
                    DpsLog.getName(_dynamicContent));

    }

    @Override
    protected OperationProgress getOperationProgress(
            final HashMap<File, DpsDownloadTask> downloadTasks)
    {
        // This override always returns null, so no progress object is built from the download
        // tasks for this single-file download.
        return null;
    }
}
