package com.adobe.dps.viewer.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Turns touch events reported by page JavaScript into gesture-target decisions and synthetic
 * MotionEvents for the central gesture detector.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsSystemWebView _webView;

    @Inject
    DpsGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        // The detector is injected before _webView is set. Nothing in injection reads _webView.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }


    @Override
    public void onJSEvent(final String type, final int x, final int y, final int dx, final int dy, final boolean jsConsumed) {
        // Skip Viewer gestures when isViewerNavigationEnabled() is false

        if (!_webView.isViewerNavigationEnabled()) {
            return;
        }

        // touchstart is only logged. Target decisions happen on touchmove and on the end events.
        if ("touchstart".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
        }

        if ("touchmove".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", jsConsumed);
            // HTML tried to consume, or we think will consume... set 'WEBVIEW' as target to consume.
            if (jsConsumed || canScroll(x, y, dx, dy)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // If HTML didn't consume and there is no target yet, hand the gesture to central
            // with a DOWN and a MOVE. This is posted to the main looper so the target is
            // checked after pending updates.
            if (!jsConsumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override public void run(){
                        if (_webView.getGestureTarget() != GestureTarget.UNKNOWN) {
                            return;
                        }
                        MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                        // If central is no longer handling the pointer by the time this runs, the
                        // move is dropped.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);


                            if (downEvent != null) {
                                // Update offsets and send pointer.
                                downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

                                // Send the DOWN event into central.
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(downEvent);
                                // Recycle the event.
                                downEvent.recycle();
                            }

                            // Create the appropriate MotionEvent and inject into the gesture system.
                            MotionEvent moveEvent = MotionEvent.obtain(
                                    // None of these values matter for our uses; pick anything.
                                    0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(moveEvent);

                            // Hand a cancelled copy of the move to the webview.
                            MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            // The web view gets a cancel so it ends its own gesture once central
                            // owns it.
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            moveEvent.recycle();

                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }

                    }});
            }

        // Handle the end of a touch.
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)  ) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", jsConsumed);

            // Posted so the reset runs after move runnables already queued on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                if (!jsConsumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
                    // No one else will consume the up, so send a down and an up to central.
                   new Handler(Looper.getMainLooper()).post(new Runnable(){
                	   @Override
                	   public void run() {
                		   MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                           if (downEvent != null) {
                               // Update offsets and send pointer.
                               downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

                               // Send the DOWN event into central.
                               _centralGestureDetector.onTouchEvent(downEvent);
                               // Recycle the event.
                               downEvent.recycle();
                           }

                           // Now send UP.
                           MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                           // Null when no up was stored. The down may still have been sent alone.
                           if (upEvent != null) {
                               upEvent.setLocation(upEvent.getRawX(), upEvent.getRawY());
                               _centralGestureDetector.onTouchEvent(upEvent);
                               upEvent.recycle();
                           }

                   }});
                
                } else {
                    // Retrieve the latest up event and inject it into the gesture system.
                    MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                    if (upEvent != null) {
                        // Send the up to central as a cancel.
                        upEvent.setAction(MotionEvent.ACTION_CANCEL);
                        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
                        _centralGestureDetector.onTouchEvent(upEvent);
                        upEvent.recycle();
                    }
                }
            }});	
        }
    }


    @Override
    public boolean canScroll(int x, int y, int dx, int dy) {
        // Whether the webview is scrolling horizontally instead of vertically
        int ratio = (dx != 0) ? Math.abs(dy / dx) : Integer.MAX_VALUE;

        boolean isHorizontalScroll = ratio < 1;

        // Horizontal gesture while the webview has a horizontal offset.
        if (isHorizontalScroll && _webView.isOffsetX() && x > 0 && dx > 0) {
            return true;
        }

        // Vertical gesture while the webview has a vertical offset.
        if (!isHorizontalScroll && _webView.isOffsetY() && y > 0 && dy > 0) {
            return true;
        }

        // Article views decide by the dominant axis. "Smooth Scrooling" claims horizontal moves,
        // while every other description claims vertical ones.
        if (_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {
            if ("Foreword".equals(_webView.getContentDescription())) {
                return Math.abs(dy) > Math.abs(dx);
            } else if ("Smooth Scrooling".equals(_webView.getContentDescription())) {
                return Math.abs(dy) < Math.abs(dx);
            } else {
                return Math.abs(dy) > Math.abs(dx);
            }
        }

        // Other web view types never claim a move here.
        return false;
    }
}
