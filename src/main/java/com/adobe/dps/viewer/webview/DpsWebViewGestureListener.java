/*
 * Decides which touch gestures on a DpsAbstractWebView the viewer consumes and which it leaves to
 * the web page. A hidden view takes taps so that a single tap loads it. A visible, interactive
 * view takes the down event but not the confirmed tap, and scrolls pass through unchanged.
 */
package com.adobe.dps.viewer.webview;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.overlays.web.WebOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        this._dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean consume = false;

        // Cases are checked in order: no view, hidden, interaction off, otherwise. Because
        // visibility is checked before interaction, a hidden view consumes the down event even
        // when interaction is off.
        if (this._dpsWebView.getView() == null) {
            consume = false;
        } else if (this._dpsWebView.getVisibility() != View.VISIBLE) {
            consume = true;
        } else if (!this._dpsWebView.isUserInteractionEnabled()) {
            consume = false;
        } else {
            // Do not set focus, nor toggle keyboard, it is disruptive and should be done by
            // OS, and super.onTouchEvent
            consume = true;
        }

        return consume;
    }

    /**
     * Loads the content of a hidden web view on tap and tracks the url click.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean consume = true;

        // A tap on a hidden view is consumed whether or not loading succeeds.
        if (_dpsWebView.getView() == null) {
            consume = false;
        } else if (this._dpsWebView.getVisibility() != View.VISIBLE) {
            // Tracking needs a successful load, a WebOverlayView and an overlay URI that is http
            // or file; content with other schemes loads but is not tracked.
            if (this._dpsWebView.loadContent()) {
                if (this._dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay articleOverlay = ((WebOverlayView)this._dpsWebView).getArticleOverlay();

                    if (UriUtils.isHttpUri(articleOverlay.uri) || UriUtils.isFileUri(articleOverlay.uri)) {
                        ((WebOverlayView)this._dpsWebView).getTracker().trackUrlClick(articleOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                    }
                }
            }
            consume = true;
        } else {
            consume = false; // must return false
        }

        return consume;
    }

    /**
     * Logs the scroll movement and allows it unchanged.
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D t) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", t.x, t.y);

        return t;
    }
}
