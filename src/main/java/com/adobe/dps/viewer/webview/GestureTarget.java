package com.adobe.dps.viewer.webview;

/**
 * Indicates what type of target is the recipient of user gestures.
 */
public enum GestureTarget
{
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
