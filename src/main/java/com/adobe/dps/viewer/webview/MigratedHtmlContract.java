package com.adobe.dps.viewer.webview;

/**
 * The contract of migrated HTML content: the viewer's gestures stay on, and touches are routed
 * between the web view and the viewer through the JS bridge.
 */
public class MigratedHtmlContract implements IHtmlContract {
	private final DpsSystemWebView _webView;

	public MigratedHtmlContract(DpsSystemWebView webView) {
		_webView = webView;
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return true;
	}
}
