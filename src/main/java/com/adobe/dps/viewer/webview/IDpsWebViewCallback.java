package com.adobe.dps.viewer.webview;

import android.view.MotionEvent;

/**
 * Delegate for DPS WebView content events.
 */
public interface IDpsWebViewCallback
{
	/**
	 * The web view's scroll position has changed.
	 * @param scrollX horizontal left edge of scroll view.
	 * @param scrollY vertical top edge of scroll view.
	 * @param maxScrollX horizontal length of scroll view.
	 * @param maxScrollY vertical length of scroll view.
	 */
	void onScrollChanged(int scrollX, int scrollY, int maxScrollX, int maxScrollY);
	
	/**
	 * Navigation within the web view has finished.
	 */
	void onPageFinished();
	
	/**
	 * The web view has recieved a touch event.
	 * @param event the touch event.
	 * @return True if the event should be rejected/intercepted.
	 */
	public boolean rejectOnTouchEvent(MotionEvent event);
}
