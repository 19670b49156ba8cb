/*
 * A SwipeRefreshLayout that ignores real touches and instead builds synthetic MotionEvents from
 * gesture callbacks. It feeds them to SwipeRefreshLayout's own intercept and touch handling so
 * pull-to-refresh still works. onDown opens a stream, doScroll turns each vertical delta into a
 * MOVE, and onUp, or a delta that differs from the one offered, closes it with an UP. An optional
 * OnDpsRefreshListener hears when the superclass takes the stream and when the refresh indicator
 * should be hidden.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

    /**
     * Adds show and hide notices to the refresh callback; only listeners of this type receive
     * them.
     */
    public interface OnDpsRefreshListener extends OnRefreshListener {
        public void refreshUiShown();
        public void refreshUiHidden();
    }

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private OnDpsRefreshListener _listener;

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // A plain OnRefreshListener still gets refresh calls through the superclass, but it leaves
        // any earlier _listener in place.
        if (listener instanceof OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener) listener;
        }
    }

    private boolean _scrollEnabled = true;

    // When disabled, no scroll is accepted by the gesture listener
    public void setScrollEnabled(boolean enabled) {
        _scrollEnabled = enabled;
    }

    /**
     * Always false, so whenever the superclass checks whether a pull can start, it treats its
     * child as being at the top.
     */
    @Override
    public boolean canChildScrollUp() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Real touches are neither intercepted nor handled; the superclass sees only the events
        // processMotionEvent builds.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        // _latestPosition is the last synthetic point sent, and _isIntercepted means the
        // superclass has claimed the stream. _upSent starts true, so a MOVE with no open stream
        // first reopens it with a DOWN.
        private long _downTime = 0;
        private Vector2D _latestPosition = new Vector2D(0, 0);
        private boolean _isIntercepted = false;
        private Vector2D _suggestedDelta = null;
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            // A new stream starts at the real down point, and the real down time is reused for
            // every synthetic event of this gesture.
            _upSent = false;
            _downTime = e.getDownTime();
            processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // The UP is sent only while the stream is open, so a stream already closed in doScroll
            // is not closed twice.
            if (!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, e.getX(), e.getY(), 0));
            }
            if (_listener != null && !DpsSwipeRefreshView.this.isRefreshing()) {
                // No refresh is running, so the refresh indicator is hidden again
                _listener.refreshUiHidden();
            }
            // Reset for the next gesture; the axis flags are reset in onDown instead.
            _downTime = 0;
            _latestPosition.set(0, 0);
            _isIntercepted = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D desiredDelta) {
            // Disabled scrolling declines every request, before the axis is even chosen.
            if (!_scrollEnabled) {
                return null;
            }

            if (!inScrollHorizontalState && !inScrollVerticalState) {
                if (Math.abs(desiredDelta.x) > Math.abs(desiredDelta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            // The axis is fixed from the first request, with ties going vertical, and horizontal
            // gestures are declined.
            if (inScrollHorizontalState) {
                return null;
            }

            ScrollDescriptor scrollDescriptor = new ScrollDescriptor();
            scrollDescriptor.delta.x = desiredDelta.x;
            scrollDescriptor.delta.y = desiredDelta.y;

            scrollDescriptor.consumed.x = desiredDelta.x;
            scrollDescriptor.consumed.y = desiredDelta.y;

            // The full request is claimed. A new vector built from it is kept, so that doScroll
            // can tell if it receives a different amount.
            _suggestedDelta = new Vector2D(scrollDescriptor.delta);
            return scrollDescriptor;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D desiredDelta, ScrollDescriptor scrollDescriptor) {

            boolean stopRefresh = false;
            // A delta that differs from the one offered in canScroll ends the stream with an UP
            // and a hidden notice. An equal delta continues the stream with a MOVE.
            if (!_suggestedDelta.equals(delta)) {
                stopRefresh = true;
            }
            long eventTime = SystemClock.uptimeMillis();
            // Example: a last point of (100, 200) and a delta of (0, -30) give a next point of
            // (100, 230).
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;
            if (stopRefresh) {
                processMotionEvent(MotionEvent.obtain(_downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
                if (_listener != null) {
                    _listener.refreshUiHidden();
                }
                _upSent = true;
                _isIntercepted = false;
            } else {
                if (_upSent) {
                    _upSent = false;
                    // If an earlier mismatch closed the stream, a DOWN at the last point reopens
                    // it before this MOVE.
                    processMotionEvent(MotionEvent.obtain(_downTime, eventTime, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
                }

                processMotionEvent(MotionEvent.obtain(_downTime, eventTime, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            // Returns desiredDelta in both branches, not the delta it was given.
            return desiredDelta;
        }

        private void processMotionEvent(MotionEvent event) {
            // Every point sent is rounded and recorded, DOWN and UP included, as the base for the
            // next MOVE.
            _latestPosition.set(Math.round(event.getX()), Math.round(event.getY()));
            // Before interception, events go to the superclass's onInterceptTouchEvent. Once that
            // returns true, later events of the stream go to its onTouchEvent, and refreshUiShown
            // fires at that moment.
            if (_isIntercepted) {
                DpsSwipeRefreshView.super.onTouchEvent(event);
            } else {
                if (DpsSwipeRefreshView.super.onInterceptTouchEvent(event)) {
                    _isIntercepted = true;
                    if (_listener != null) {
                        _listener.refreshUiShown();
                    }
                }
            }
        }
    };
}
