/*
 * Builds Cordova web views for viewer content. createDpsCordovaWebView makes a new
 * DpsSystemWebView and wraps it in a DpsSystemWebViewEngine and a DpsCordovaWebViewImpl. It then
 * initializes Cordova, loading config.xml preferences and plugins when there is no dynamic content
 * or extensibility is enabled for it. _activeWebViews counts views created and not yet released;
 * it is raised on creation and lowered in releaseWebView, both under a lock on _webViewPool.
 */
package com.adobe.dps.viewer.webview;

import android.app.Activity;
import android.content.Context;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.utils.ExtensibilityUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * Singleton factory for creating {@link DpsCordovaWebView} instances.
 */
@Singleton
public class DpsCordovaWebViewFactory
{
	@Inject
	public DpsCordovaWebViewFactory(BackgroundExecutor executor)
	{
	}
	
	public void prime(Context context)
	{
	}

	@Inject
	ExtensibilityUtils _extensibilityUtils;

	/**
	 * Number of WebViews created and not yet released.
	 */
	private int _activeWebViews = 0;
	
	/**
	 * Lock object for the _activeWebViews count; getWebView and releaseWebView both synchronize on
	 * it.
	 */
	private final Stack<DpsSystemWebView> _webViewPool = new Stack<DpsSystemWebView>();
	
	/**
	 * Defaults are empty preferences and no plugin entries. If the DynamicContent is present and
	 * extensibility is disabled for it, those defaults stay, so the view is initialized with no
	 * plugins. Otherwise they are replaced by the config.xml values, including when the context
	 * has no content context.
	 */
	public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext context) 
	{
		CordovaPreferences preferences = new CordovaPreferences();
		ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

		DynamicContentContext dynamicContentContext = context.getContentContext();

		DynamicContent dynamicContent = (dynamicContentContext == null ?
		                                 null :
		                                 dynamicContentContext.getDynamicContent());

		// Created before the branch so it exists on both paths and can be told about the plugin
		// manager after init.
		CordovaInterfaceImpl cordova = new DpsCordovaInterfaceImpl(context);

		if (dynamicContent == null || _extensibilityUtils.isExtensibilityEnabled(dynamicContent))
		{
			Activity webViewActivity = context.getDpsActivity();

			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(webViewActivity);
			preferences = parser.getPreferences();
			preferences.setPreferencesBundle(webViewActivity.getIntent().getExtras());
			// The launching intent's extras are layered in as the preferences bundle, and
			// applicationId is set to the app's package name.
			preferences.set("applicationId", MainApplication.getAppContext().getPackageName());
			pluginEntries = parser.getPluginEntries();
		}

		DpsSystemWebViewEngine engine = new DpsSystemWebViewEngine(getWebView(context), preferences);
		DpsCordovaWebViewImpl cordovaWebView = new DpsCordovaWebViewImpl(engine);
		if (!cordovaWebView.isInitialized())
		{
			cordovaWebView.init(cordova, pluginEntries, preferences);
		}

		// Runs after init, because init is where CordovaWebViewImpl creates the plugin manager
		// passed here.
		cordova.onCordovaInit(cordovaWebView.getPluginManager());
		return cordovaWebView;
	}
	
	/**
	 * Can be called in the UI thread. Decrements the count of active WebViews.
	 * @param webView
	 */
	public void releaseWebView(DpsCordovaWebView webView) 
	{
		synchronized(_webViewPool)
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
			((DpsSystemWebViewEngine)webView.getEngine()).getWebView();

            _activeWebViews--;
		}
	}

	/**
	 * Creates a new WebView and sets its DpsWebViewContext.
	 * 
	 * @param context
	 * @return dpsWebView
	 */
	private DpsSystemWebView getWebView(DpsWebViewContext context)
	{
		synchronized(_webViewPool)
		{
			DpsSystemWebView dpsWebView;
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
			// Every call builds a new view through createWebView, so the count goes up by one
			// while the lock is held.
			dpsWebView = createWebView(context.getDpsActivity());
			
			// The context is attached before the view is handed to the engine.
			dpsWebView.setContext(context);
			
			return dpsWebView;
		}
	}

	private DpsSystemWebView createWebView(Context context) 
	{
		// Relies on the caller holding the _webViewPool lock, which getWebView does.
		_activeWebViews++;
		return new DpsSystemWebView(context);
	}
}
