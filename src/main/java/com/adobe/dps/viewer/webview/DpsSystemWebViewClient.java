/*
 * Connects Cordova's system WebView client to the viewer's content model. URL loads and resource
 * requests go to Cordova first when extensibility is on. They are then handled here:
 * shared-resource URIs are mapped to local files, plugin JavaScript is served from the app's
 * assets, and navto and goto links go to the collection's navigation controller on the UI thread.
 * After each page finishes, bridge scripts read from assets are injected into it, and the page's
 * zoom is tracked so callers can read the current and first scale. Both contexts and the migrated
 * flag are fixed at construction; either context may be null, which turns off the steps that need
 * it.
 */
package com.adobe.dps.viewer.webview;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.ExtensibilityUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {
    /**
     * May be null; without it navto and goto links are never routed to navigation.
     */
    private final CollectionContext _collectionContext;
    /**
     * May be null; then extensibility counts as enabled, load URLs are not mapped, and
     * shouldInterceptRequest returns null after the Cordova and plugin checks.
     */
    private final DynamicContentContext _contentContext;
    /**
     * Chooses the asset folder bridge scripts come from, and whether an early bridge script runs
     * when a page starts.
     */
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;

    /**
     * NaN until the first onScaleChanged call, marking that no zoom has been reported yet.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * Set to the device density in the constructor and replaced by each reported zoom.
     */
    private float _scaleFactor = Float.NaN;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    @Inject
    DpsPluginJSInterceptor _dpsPluginJSInterceptor;

    @Inject
    ExtensibilityUtils _extensibilityUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine,
        CollectionContext collectionContext, DynamicContentContext contentContext, boolean isMigrated) {
        super(parentEngine);

        // Must run before the lines below, which read _extensibilityUtils and _deviceUtils; until
        // this call every injected field is null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;

        // With no content context there is no dynamic content to ask, so extensibility defaults to
        // on.
        _extensibilityEnabled = _contentContext != null
            ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;

        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        
        if (_contentContext != null) {
            // The mapped URI is used only for the resolvability check and for the URL handed to
            // Cordova; navto and goto are matched later against the original URL.
            uri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }

        boolean result = false;

        // Returning true means the WebView neither loads the URL nor hands it on.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            // We cannot handle a malformed or unknown url so we return true so
            // no one else will try and it will be ignored.
            result = true;
        } else if (_extensibilityEnabled) {
            // With extensibility off, a resolvable URL is never offered to Cordova, and the result
            // stays false unless it is a navto or goto link below.
            result = super.shouldOverrideUrlLoading(view, uri.toString());
        }

        // Navigation is posted to the UI thread and result becomes true at once, so the WebView
        // drops the load without waiting for navigation to happen.
        if (!result && _collectionContext != null) {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
                result = true;
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uriToOverride);
                    }
                });
            }

            if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
                result = true;
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uriToOverride);
                    }
                });
            }
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", result, url);
        return result;
    }

    /**
     * The WebView asks with the request form, which Cordova 10's client answers from its asset
     * loader alone; it is handed to the url form below.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView load the URL itself; a non-null response replaces that
        // load.
        WebResourceResponse webResourceResponse = null;

        if (_extensibilityEnabled) {
            // first pass in the url to the delegate to see if it will handle it
            webResourceResponse = super.shouldInterceptRequest(view, url);

            if (webResourceResponse != null) {
                return webResourceResponse;
            }
            else {
                // A URL with no extension in its last path segment gives an empty string, which
                // skips the plugin check.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                if (extension.equalsIgnoreCase("js")) {
                    String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(url);

                    // A null path means the interceptor does not know this script, so the request
                    // continues to the shared-resource steps.
                    if (assetPath != null) {
                        try {
                            String mimeType = _sharedResourceUtils.getMimeType(assetPath);

                            InputStream pluginInputStream = view.getContext()
                                .getAssets()
                                .open(assetPath);
                            // The asset stream is passed to the response unread and is not closed
                            // here.
                            webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", pluginInputStream);
                            return webResourceResponse;
                        }

                        catch (IOException e) {
                            // A failed open does not return; the request falls through to the
                            // shared-resource path.
                            DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                        }
                    }
                }
            }
        }

        // Reached when extensibility is off, or when neither Cordova nor the plugin interceptor
        // answered.
        if (_contentContext == null) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
            return null;
        }

        final NavigationController navController = _collectionContext != null
            ? _collectionContext.getNavigationController() : null;
        final Uri uri = Uri.parse(url);

        // Navigation is only triggered here; the method goes on and may still return a response
        // for the same URL.
        if (navController != null && "navto".equalsIgnoreCase(uri.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleNavToUri(uri);
                }
            });
        }

        if (navController != null && "goto".equalsIgnoreCase(uri.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleGoToUri(uri);
                }
            });
        }

        // A special file URI mapper for DPS shared resources.
        Uri shareRsrcMappedUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);

        // This will only be true if the uri was mapped to shared resources,
        // in which case the response is built from the local file.
        if (shareRsrcMappedUri != uri) {
            String mime = _sharedResourceUtils.getMimeType(shareRsrcMappedUri.toString());

            try {
                // The mapped URI's path is opened as a local file; a missing file is logged and
                // leaves the response null, so the WebView tries the URL itself.
                File file = new File(shareRsrcMappedUri.getPath());
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

                webResourceResponse =  new WebResourceResponse(mime, "UTF-8", bis);
            }

            catch(FileNotFoundException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s",
                         shareRsrcMappedUri.toString());
            }
        }

        // Prevent the webview from caching intercepted resources.
        if (webResourceResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                HashMap<String, String> responseHeaders = new HashMap<String, String>();
                responseHeaders.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                webResourceResponse.setResponseHeaders(responseHeaders);
            } catch (IllegalStateException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
            }
        }

        return webResourceResponse;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode,
        String description, String failingUrl) {
        // Logs first, then leaves the error to Cordova's normal handling.
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cordova's handler runs first even for about:blank; only the viewer's own work is skipped
        // for it.
        super.onPageStarted(view, url, favicon);

        if (url.equals("about:blank")) {
            return;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

        // Only migrated content gets the early event bridge; it runs at page start, before the
        // scripts injected in onPageFinished.
        if (_isMigrated) {
            injectJavascript(view, readFile(view,
                (_isMigrated ? "webview_migrated" : "webview_jupiter") + File.separator + "adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Logged before the blank check, so about:blank still appears in the log.
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (url.equals("about:blank")) {
            return;
        }

        final String extraDir;
        if (_isMigrated) {
            extraDir = "webview_migrated";
        }
        else {
            extraDir = "webview_jupiter";
        }

        // Scripts run in this order: event bridge, then the DOM walker, then the shared
        // new-windows script; afterwards the view is told the page finished, and that cast
        // requires a DpsSystemWebView.
        injectJavascript(view, readFile(view, extraDir + File.separator + "adobe_event_bridge.js"));
        injectJavascript(view, readFile(view, extraDir + File.separator + "adobedps_walk_dom_elements.js"));
        injectJavascript(view, readFile(view, "webview_shared/adobedps_new_windows.js"));

        ((DpsSystemWebView)view).onPageFinished();
    }

    /**
     * Calls the page's window.onAppear only if the page defines it; otherwise the script does
     * nothing.
     */
    public void dispatchOnAppear(WebView webView) {
        final String js =
                "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(webView, js);
    }

    /**
     * Same guard as dispatchOnAppear, applied to window.onDisappear.
     */
    public void dispatchOnDisappear(WebView webView) {
        final String js =
                "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(webView, js);
    }

    /**
     * Notify the host application that a page's zoom level has changed.
     *
     * view  The WebView that initiated the callback.
     * oldScale  The old zoom scale factor
     * newScale  The new zoom scale factor
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", hashCode(), oldScale, newScale, _initialScaleFactor);

        // For example, zoom reports of 2.0 then 2.5 leave _initialScaleFactor at 2.0 and
        // _scaleFactor at 2.5.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    /**
     * Gives the device density until the first zoom report, then the latest reported scale.
     */
    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Falls back to the device density while no zoom has been reported.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    /**
     * The null callback discards whatever value the script returns.
     */
    private void injectJavascript(WebView view, String js) {
        // WebView.evaluateJavascript is available in Android API 19+
        view.evaluateJavascript(js, null);
    }

    /**
     * Reads an asset as UTF-8 text, or logs and returns null if it cannot be opened or read; the
     * Closer closes the stream on every path and ignores errors from closing.
     */
    private String readFile(WebView view, String filename) {
        Closer closer = Closer.create();
        String result = null;
        try {
            AssetManager assetManager = view.getContext().getAssets();

            InputStream inputStream = closer.register(assetManager.open(filename));
            result = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filename);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }
}
