/*
 * Applies the viewer's WebView settings: DOM storage, databases, JavaScript, and an application
 * cache placed under the app's cache directory. Remote contents debugging is turned on when the
 * app is debuggable. The instance is an injected singleton with no state, so applyViewerConfig can
 * be called for any number of views.
 */
package com.adobe.dps.viewer.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.adobe.dps.viewer.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // introduced for the local storage/db feature in HTML5
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        // FLAG_DEBUGGABLE is one bit within flags, so the masked value is tested against zero.
        // setWebContentsDebuggingEnabled is static and affects every WebView in the process.
        if ((MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
