/*
 * Downloads the manifest.xml of one piece of dynamic content, an article or a dynamic banner,
 * through the download flow of its superclass. doWork builds the delivery URL from the content's
 * manifest href, marks the download as initiated and persists that, then delegates to the
 * superclass. startDownloads queues the single file. On success the content is flagged as holding
 * its manifest, a report goes to the logging service and the state is persisted. On failure an
 * error event matching the content type is sent, and no progress is ever reported for this
 * download.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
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
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

import static com.adobe.dps.viewer.debug.log.DpsLog.getName;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.CONTENT_DOWNLOAD;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.PERFORMANCE;

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation {
    /**
     * Set in doWork and read in startDownloads, so doWork has to run before any download starts.
     */
    private String _manifestXmlUrl = null;

    //Injected Dependencies
    @Inject LoggingService _loggingService;
    /**
     * Both injected fields are filled by the inject adapter after construction, so they are still
     * null while the constructor runs.
     */
    @Inject ChromeCustomization _chromeCustomization;

    public ManifestXmlDownloadOperation( final DynamicContent dynamicContent, final Collection parentCollection,
        final DpsDownloadManager downloadManager, final ThreadUtils threadUtils, SettingsService settingsService )
        throws IOException {
        super(dynamicContent, parentCollection, null, downloadManager,
            threadUtils, null, settingsService, true );
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i( PERFORMANCE, "Manifest Download: %s", getName(_dynamicContent) );
        // The interruption check comes before the URL is built and before any download flag is set
        // or persisted.
        checkForInterruption();
        _manifestXmlUrl =
            _settingsService.createDeliveryUrl( _dynamicContent.getManifestHref() );

        // Throwing here stops doWork before setDownloaded, so a missing href leaves no
        // DOWNLOAD_INITIATED flag behind.
        if( _manifestXmlUrl == null ){
            throw new IllegalStateException( "Missing manifest xml url. Was an article refresh operation performed?" );
        }

        // DOWNLOAD_INITIATED is recorded and persisted before the superclass does any work, so the
        // started state is stored even if the transfer later fails.
        _dynamicContent.setDownloaded( _key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED );
        _dynamicContent.persist();

        // The superclass drives the transfer itself; the closing performance log line is only
        // reached if that call returns normally.
        super.doWork();
        DpsLog.i( PERFORMANCE, "Manifest Download Done: %s", getName(_dynamicContent) );
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d( CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, " +
                "local storage: %s", _dynamicContent.getClass().getSimpleName(),
            getName(_dynamicContent), _dynamicContentId, _dynamicContent.getLocalStorageId() );

        // article downloading started report
        if( _loggingService != null && _dynamicContentId != null ) {
            // The started report is sent only when both the logging service and the content id are
            // present; otherwise it is silently skipped.
            final UriUtils uriUtils = new UriUtils();
            uriUtils.finishStartedReport( _dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent );
        }

        // The file is saved under the name manifest.xml, using the content's temp root and root.
        // ManifestXmlParseOperation later reads getRoot() plus "manifest.xml", so the name and
        // root must stay in step with it.
        prepareAndStartDownload( _manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null, true, _dynamicContent, _parentCollection, false );
    }

    @Override
    protected void onOperationSuccess() {
        // The MANIFEST_XML flag is set before the try, so it holds in memory even when persisting
        // below fails.
        _dynamicContent.setDownloaded( _key, this, DynamicContent.DownloadPart.MANIFEST_XML );

        try{
            // article downloaded report
            if( _loggingService != null && _dynamicContentId != null ) {
                final UriUtils uriUtils = new UriUtils();
                uriUtils.finishSuccessReport( _dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent );
            }

            // Persisting comes after the success report. An SQLException from it is caught, so the
            // success handling still ends with the debug log.
            _dynamicContent.persist();

        }
        catch (SQLException e) {
            final String message = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
            DpsLog.e( CONTENT_DOWNLOAD, e, message  );
            // A failure to persist is sent as a manifest error for articles and banners. Any other
            // content type only gets a local error log.
            if( _dynamicContent instanceof Article ) {
                final LoggingServiceParameterBuilder loggingServiceParameterBuilder = _loggingService.createLogBuilder();
                loggingServiceParameterBuilder.setEntityId( _dynamicContentId );
                loggingServiceParameterBuilder.setClientEvent( LoggingService.ClientEvent.ArticleManifestError );
                loggingServiceParameterBuilder.setMessage( message );
                loggingServiceParameterBuilder.send();
            }
            else if( _dynamicContent instanceof DynamicBanner ) {
                final LoggingServiceParameterBuilder loggingServiceParameterBuilder = _loggingService.createLogBuilder();
                loggingServiceParameterBuilder.setEntityId( _dynamicContentId );
                loggingServiceParameterBuilder.setClientEvent( LoggingService.ClientEvent.DynamicBannerManifestError );
                loggingServiceParameterBuilder.setMessage( message );
                loggingServiceParameterBuilder.send();
            }
            else {
                DpsLog.e( CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",_dynamicContent.getClass().getSimpleName(),
                    getName(_dynamicContent));
            }
        }

        DpsLog.d( CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), getName(_dynamicContent)  );
    }

    @Override
    protected void onOperationFailure() {
        // The message carries the content id rather than its display name, and the same text is
        // sent to the logging service.
        final String message = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
        DpsLog.w( CONTENT_DOWNLOAD, message );
        // Failures for articles and banners go to the logging service as download errors. Any
        // other content type is only logged locally.
        if( _dynamicContent instanceof Article ) {
            final LoggingServiceParameterBuilder loggingServiceParameterBuilder = _loggingService.createLogBuilder();
            loggingServiceParameterBuilder.setEntityId( _dynamicContentId );
            loggingServiceParameterBuilder.setClientEvent( LoggingService.ClientEvent.ArticleDownloadError );
            loggingServiceParameterBuilder.setMessage( message );
            loggingServiceParameterBuilder.send();
        }
        else if( _dynamicContent instanceof DynamicBanner ) {
            final LoggingServiceParameterBuilder loggingServiceParameterBuilder = _loggingService.createLogBuilder();
            loggingServiceParameterBuilder.setEntityId( _dynamicContentId );
            loggingServiceParameterBuilder.setClientEvent( LoggingService.ClientEvent.DynamicBannerDownloadError );
            loggingServiceParameterBuilder.setMessage( message );
            loggingServiceParameterBuilder.send();
        }
        else {
            DpsLog.e( CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",_dynamicContent.getClass().getSimpleName(),
                getName(_dynamicContent));
        }
    }

    /**
     * Returns null, so this operation supplies no progress data; updateProgress below likewise
     * does nothing.
     */
    @Override
    protected OperationProgress getOperationProgress( HashMap<File, DpsDownloadTask> files ) {
        return null;
    }

    @Override
    protected void updateProgress( OperationProgress progress ) {
    }
}
