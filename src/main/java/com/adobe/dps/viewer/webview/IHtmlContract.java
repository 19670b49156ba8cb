/*
 * Declares one query: whether viewer navigation is enabled.
 */
package com.adobe.dps.viewer.webview;

public interface IHtmlContract {
	boolean isViewerNavigationEnabled();
}
