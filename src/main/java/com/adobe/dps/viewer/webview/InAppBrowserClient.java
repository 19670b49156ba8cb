/*
 * Controls how a WebView loads links and resources for one content element. For DynamicContent,
 * each URL is first mapped through SharedResourceUtils. Link clicks use the mapped URI to block,
 * hand off or allow the load, and requests that map to a shared resource are served from a local
 * file. A flag shared by onPageStarted and onPageFinished runs the page's window.onAppear at most
 * once per load.
 */
package com.adobe.dps.viewer.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Handles URL links and redirects reported by the WebView.
 */
public class InAppBrowserClient extends WebViewClient
{
	private final ContentElement _contentElement;
	private final Map<String, SharedResource> _sharedResources;
	/**
	 * Set by onPageStarted and cleared by the compareAndSet in onPageFinished, so a repeated
	 * onPageFinished for one load does not call onAppear again.
	 */
	private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
	
	@Inject
	NetworkUtils _networkUtils;
	
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	
	public InAppBrowserClient(ContentElement contentElement, Map<String, SharedResource> sharedResources) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_contentElement = contentElement;
		_sharedResources = sharedResources;
	}
	
	/**
	 * Prevent links from opening in the WebView, and instead dispatch events to handle them.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url)
	{
		Uri uri = Uri.parse(url);
		
		// Only DynamicContent gets shared-resource mapping; for other elements uri stays the plain
		// parse of url.
		if (_contentElement instanceof DynamicContent) {
			uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, Uri.parse(url));
		}
		
		// The prefix test uses the raw url string, while the handler gets the possibly mapped uri;
		// returning true keeps the WebView from loading it.
		if (url.startsWith("mailto") || url.startsWith("tel")) {
			// Let Android OS handle "mailto" and "tel" urls.
			ExternalIntentHandler extIntentHandler = new ExternalIntentHandler();
			extIntentHandler.handleUri(uri);
			return true;
		}
		else if (!UriUtils.isResolvableUri(uri, this._networkUtils)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
			
			// Don't load resource
			return true;
		}
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
		// False lets the WebView load the URL itself.
		return false;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{	
		if (_contentElement instanceof DynamicContent) {
			Uri sourceUri = Uri.parse(url);
			Uri uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, sourceUri);
			// Reference comparison: getting sourceUri back counts as no mapping, and the default
			// load is used.
			if (uri != sourceUri) {
				String mimeType = _sharedResourceUtils.getMimeType(uri.toString());
				try {
					// The mapped path is opened as a local file and streamed with the derived MIME
					// type and UTF-8 encoding.
					final File resourceFile = new File(uri.getPath());
					return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(resourceFile));
				} catch (FileNotFoundException e) {
					// A missing file is only logged; the method then returns null and the WebView
					// loads the original URL.
					DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", uri.toString());
				}
			}
		}
		
		// Use default loading behavior.
		return null;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (_canDispatchOnAppear.compareAndSet(true, false)) {
			// The callback is null, so any result of the script is ignored.
			view.evaluateJavascript(JS_FUNCTION_ON_APPEAR_WRAPPED, null);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		_canDispatchOnAppear.set(true);
	}

	/**
	 * The check keeps pages that lack window.onAppear from raising an error.
	 */
	private static final String JS_FUNCTION_ON_APPEAR_WRAPPED = "(function() {\n" +
			"    if (window.onAppear) { window.onAppear(); }\n" +
			"})();";
}
