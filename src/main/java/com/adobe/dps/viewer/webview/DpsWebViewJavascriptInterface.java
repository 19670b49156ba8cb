/*
 * Passes calls from page JavaScript to the viewer, where each @JavascriptInterface method is
 * invoked by the page. openInNewWindow sends a URI, by its scheme, to the collection's navigation
 * controller or to the external intent handler. jsEvent and api15CanScroll forward scroll data to
 * the handler given at construction.
 */
package com.adobe.dps.viewer.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.parser.OverlayType;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Dispatches JavaScript events from the WebView to Android code.
 */
public class DpsWebViewJavascriptInterface
{
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	ThreadUtils _threadUtils;
	
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private JavascriptEventHandler _handler;
	private String _webOverlayId;
	
	public DpsWebViewJavascriptInterface(CollectionContext collectionContext, DynamicContentContext contentContext, JavascriptEventHandler handler, String webOverlayId)
	{
		// Fills _externalIntentHandler and _threadUtils from the application graph, which
		// openInNewWindow needs; only handler is null-checked.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	public void openInNewWindow(String uriString) {
		// Null or empty strings return before anything is logged.
		if (Strings.isNullOrEmpty(uriString)) {
			return;
		}
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uriString);
		
		final Uri uri = Uri.parse(uriString);
		final NavigationController navController = _collectionContext.getNavigationController();
		
		// The match ignores case, so "NAVTO" also matches, and a URI with no scheme gives null
		// here and falls through to the later branches. Bridge calls arrive on a WebView
		// background thread, so these navigation calls are posted to the UI thread.
		if ("navto".equalsIgnoreCase(uri.getScheme())) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					navController.handleNavToUri(uri);
				}
			});
		} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					navController.handleGoToUri(uri);
				}
			});
		} else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
			// File and HTTP links go to the controller together with the content context, directly
			// on the calling thread.
			navController.handleUri(_contentContext, uri, true);
		} else {
			// Every other scheme goes to the external handler, tagged with this overlay's ID and
			// the WEBVIEW type; a false result is only logged.
			boolean isSuccess = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);
			
			if (!isSuccess) {
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uriString);
			}
		}
	}
	
	@JavascriptInterface
	public void jsEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean canConsumeScroll)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s", eventType, scrollX, scrollY, deltaX, deltaY, canConsumeScroll);
		
		_handler.onJSEvent(eventType, scrollX, scrollY, deltaX, deltaY, canConsumeScroll);
	}
	
	@JavascriptInterface
	public boolean api15CanScroll(int currentX, int currentY, int deltaX, int deltaY) {
		
		// The handler's answer is returned to the calling script as the call's result.
		return _handler.canScroll(currentX, currentY, deltaX, deltaY);
	}

}
