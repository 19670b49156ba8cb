package com.adobe.dps.viewer.webview;

/**
 * Handling for Javascript talking to the {@link DpsSystemWebView}.
 */
public interface JavascriptEventHandler {

    /**
     * Called for touch events reported by Javascript running in the web view.
     *
     * @param type
     *            the touch event type, e.g. "touchmove".
     * @param jsConsumed
     *            whether the page consumed the event.
     */
    void onJSEvent(String type, int x, int y, int dx, int dy, boolean jsConsumed);

    /**
     * Returns true when the web view should take a move with these coordinates and deltas instead
     * of the viewer.
     */
    public boolean canScroll(int x, int y, int dx, int dy);
}
