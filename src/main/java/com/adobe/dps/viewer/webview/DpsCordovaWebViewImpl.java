package com.adobe.dps.viewer.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView
{
	/**
	 * Same object as the engine passed to super, kept here with its DPS type so the extra methods
	 * need no cast.
	 */
	private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

	public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine dpsCordovaWebViewEngine)
	{
		super(dpsCordovaWebViewEngine);
		_dpsCordovaWebViewEngine = dpsCordovaWebViewEngine;
	}

	@Override
	public void preLoadContent()
	{
		_dpsCordovaWebViewEngine.preLoadContent();
	}

	@Override
	public boolean loadContent(String url)
	{
		// The engine's result is returned unchanged.
		return _dpsCordovaWebViewEngine.loadContent(url);
	}

	@Override
	public void unloadContent()
	{
		_dpsCordovaWebViewEngine.unloadContent();
	}

	@Override
	public void onResume()
	{
		_dpsCordovaWebViewEngine.onResume();
	}

	@Override
	public void onPause()
	{
		_dpsCordovaWebViewEngine.onPause();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams webViewLayoutParams)
	{
		_dpsCordovaWebViewEngine.setLayoutParams(webViewLayoutParams);
	}

	@Override
	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
	{
		_dpsCordovaWebViewEngine.addScrollListener(scrollListener);
	}

	@Override
	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
	{
		_dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient()
	{
		return _dpsCordovaWebViewEngine.getWebViewClient();
	}


}
