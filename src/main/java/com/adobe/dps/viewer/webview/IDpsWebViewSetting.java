package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.model.ContentElement;

/**
 * Provides static settings for DPS WebViews.
 */
public interface IDpsWebViewSetting 
{
	/**
	 * Returns true if WebView contents should scaled to fit the content view.
	 * If <code>false</code>, the zoom will be set to 100%.
	 */
	boolean scaleContentToFit();
	
	/**
	 * Returns true if WebView should use a transparent background, false if it should have a white background.
	 */
	boolean useTransparentBackground();
	
	/**
	 * Returns true if WebView should allow user interaction, false otherwise.
	 */
	boolean userInteractionEnabled();
	
	/**
	 * The type of WebView
	 */
	public enum WebViewType {
		ARTICLE,
		OVERLAY,
		CARD,
		DIALOG
	}
			
	/**
	 * The type of WebView.
	 */
	WebViewType getWebViewType();
	
	/**
	 * The ID used to identify the WebView.
	 */
	String getWebViewId();
	
	/**
	 * True if EML content is rendered via WebKit Proxy, false otherwise.
	 */
	boolean isMigrated();
	
	/**
	 * The collection context.
	 */
	CollectionContext getCollectionContext();
	
	/**
	 * The content context.
	 */
	DynamicContentContext getContentContext();
	
	/**
	 * The content element associated with the WebView settings.
	 * Returns null if no content element is associated with the WebView settings.
	 */
	ContentElement getContentElement();
}
