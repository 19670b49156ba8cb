/*
 * Opens a uri in another app through an Android VIEW intent started from the application's current
 * activity. handleUriWithAnalytics records a click for http uris, then defers to handleUri.
 * handleUri checks that a file uri points to an existing file, retrying with a URL-escaped path,
 * picks an intent and passes it to handleIntent, which only starts activities the package manager
 * can resolve. File uris become content uris with read permission granted, and html files are sent
 * to two named browser activities in turn.
 */
package com.adobe.dps.viewer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.articlemodel.parser.OverlayType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    FileUtils _fileUtils;

    @Inject
    UriUtils _uriUtils;

    @Inject
    public ExternalIntentHandler() {
        // Fills the three injected fields from the application graph, so instances created
        // directly with new also receive them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Handle uri and send appropriate analytics.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayPageId, OverlayType overlayType) {

        // Analytics are only sent for http uris
        if (UriUtils.isHttpUri(uri)) {
            // The click is recorded before the uri is opened, so it is tracked even when nothing
            // can open it.
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }

        return handleUri(uri);
    }

    /**
     * Handle uri without sending any analytics.
     * @return True if the uri was successfully opened. False if nothing was able to open this uri.
     */
    public boolean handleUri(Uri uri) {
        boolean isFile = UriUtils.isFileUri(uri);

        if (isFile) {
            final String decodedFilePath = uri.getPath();
            final File file = new File(decodedFilePath);
            // A file uri whose path is missing is retried once with the path URL-escaped, e.g. /a
            // b.html becomes /a%20b.html. If escaping changes nothing or the escaped file is also
            // missing, the method gives up with false.
            if (!_fileUtils.fileExists(file)) {
                final String unEscapedPath = _fileUtils.getEscapedPath(decodedFilePath);

                if (!decodedFilePath.equals(unEscapedPath)) {
                    final File unEscapedFile = new File(unEscapedPath);
                    if (_fileUtils.fileExists(unEscapedFile)) {
                        // Later steps use this rewritten uri, so the mime type and content uri
                        // come from the escaped file.
                        uri = Uri.fromFile(unEscapedFile);
                        DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", decodedFilePath, unEscapedPath);
                    } else {
                        DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", decodedFilePath, unEscapedPath);

                        return false;
                    }
                } else {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", decodedFilePath);

                    return false;
                }
            }
        }

        String mimeType = UriUtils.getMimeType(uri);

        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);
        boolean handled;
        // Only file uris take this branch; an html web address falls to the generic branch and is
        // passed through unchanged.
        if (isFile && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            Uri contentUri = _uriUtils.getContentUriFromFileUri(uri);
            viewIntent.setDataAndType(contentUri, mimeType);
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Explicitly try Chrome first
            viewIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setDataAndType(contentUri, mimeType);
            browserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Fall back to the stock Android browser
            browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // The second intent is tried only if the first fails to resolve, because ||
            // short-circuits. Both intents carry the same content uri, type and read grant.
            handled = handleIntent(viewIntent) || handleIntent(browserIntent);
        } else {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // File uris are exposed as content uris with a read grant and an explicit type; other
            // uris are set as data only, with no type.
            if (UriUtils.isFileUri(uri)) {
                intent.setDataAndType(_uriUtils.getContentUriFromFileUri(uri), mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setData(uri);
            }

            handled = handleIntent(intent);
        }

        if (!handled) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
        }

        return handled;
    }

    /**
     * Handles an intent as if it's coming from the current activity.
     * @return True if the intent was handled, false if nothing is available to process the intent.
     */
    public boolean handleIntent(Intent intent) {
        // The current activity is needed as the launching context; with none, nothing is queried
        // and false is returned.
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
            return false;
        }

        return handleIntent(intent, currentActivity);
    }

    private boolean handleIntent(Intent intent, Context packageContext) {
        // Resolving first lets a missing handler return false without starting anything. Once a
        // match is found, the result is true even if startActivity then throws
        // ActivityNotFoundException, which is only logged.
        List<ResolveInfo> activities = packageContext.getPackageManager().queryIntentActivities(intent, 0);

        if (activities != null && !activities.isEmpty()) {
            try {
                packageContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }

            return true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
            return false;
        }
    }

}
