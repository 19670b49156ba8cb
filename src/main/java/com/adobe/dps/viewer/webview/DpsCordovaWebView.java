/*
 * Adds content preload, load and unload, resume and pause, layout and scroll-listener calls on top
 * of CordovaWebView. Its methods mirror DpsCordovaWebViewEngine one for one, so an implementation
 * can forward each call unchanged.
 */
package com.adobe.dps.viewer.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

/**
 * Interface for DpsCordovaWebViewImpl to delegate calls to its {@link DpsCordovaWebViewEngine}.
 * See DpsCordovaWebViewImpl for implementation.
 */
public interface DpsCordovaWebView extends CordovaWebView
{
	public void preLoadContent();
	/**
	 * The meaning of the boolean comes from the engine's loadContent, which DpsCordovaWebViewImpl
	 * returns as is.
	 */
	public boolean loadContent(String url);
	public void unloadContent();
	
	public void onResume();
	
	public void onPause();

	public void setLayoutParams(ViewGroup.LayoutParams webViewLayoutParams);

	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

	public DpsSystemWebViewClient getWebViewClient();
}
