package com.adobe.dps.viewer.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, keeping every script the app evaluates (not only the last one) and the
 * load progress the page last reported (Robolectric's WebView reports none).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public int progress;

    public static RecordingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
