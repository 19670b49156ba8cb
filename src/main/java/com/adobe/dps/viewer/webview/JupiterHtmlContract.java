package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.collectionview.CollectionContext;

/**
 * The contract of legacy (Jupiter) HTML content: the viewer's gestures stay on, and touches are
 * routed between the web view and the viewer through the JS bridge.
 */
public class JupiterHtmlContract implements IHtmlContract {
	private final DpsSystemWebView _webView;
	private final CollectionContext _collectionContext;

	public JupiterHtmlContract(DpsSystemWebView webView, CollectionContext collectionContext) {
		_webView = webView;
		_collectionContext = collectionContext;
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return true;
	}
}
