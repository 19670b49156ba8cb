/*
 * Declares on top of CordovaWebViewEngine the same extra methods as DpsCordovaWebView, so the
 * engine layer carries the content, lifecycle, layout and scroll behaviour that the web view
 * wrapper exposes.
 */
package com.adobe.dps.viewer.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Engine interface that DpsCordovaWebViewImpl delegates its DPS-specific calls to.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine
{
	public void preLoadContent();
	public boolean loadContent(String url);
	public void unloadContent();
	
	public void onResume();
	
	public void onPause();

	public void setLayoutParams(ViewGroup.LayoutParams webViewLayoutParams);

	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

	/**
	 * DpsCordovaWebViewImpl hands this client back to its callers without change.
	 */
	public DpsSystemWebViewClient getWebViewClient();


}
