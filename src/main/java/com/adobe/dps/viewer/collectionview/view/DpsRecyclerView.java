/*
 * An abstract RecyclerView whose scrolling is driven from outside through an OnGestureListener
 * instead of its own touch handling, which it refuses while custom gestures are on. The listener
 * locks each gesture to one axis on its first scroll request. It clips vertical movement to the
 * list's range, and once the list reaches an end it declines further movement until the finger
 * reverses past the handoff point. When a vertical gesture ends, trackScroll gives subclasses a
 * hook.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    /**
     * Controls whether to use custom gesture listeners or not
     */
    private boolean _customGesturesEnabled = true;

    /**
     * Abstract class for RecyclerViews for handling OnGestureListeners and custom scrolling.
     */
    public DpsRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setClickable(true);
    }

    /**
     * Returns whether view can scroll vertically
     */
    protected boolean canScrollVertically() {
        // Example: a range of 2000 with an extent of 400 gives true; equal values, as when all
        // content fits, give false.
        return this.computeVerticalScrollRange() != this.computeVerticalScrollExtent();
    }

    /**
     * Allows one to enable/disable custom gesture listeners
     */
    public void setCustomGesturesEnabled(boolean enabled) {
        this._customGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While custom gestures are on, touch is refused so the list moves only through the
        // gesture listener. Turning them off restores RecyclerView's own dragging and flinging.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Method is used to catch any place where scroll event ends and fire off appropriate event dispatchers
     */
    protected void trackScroll() {
        // Do nothing
    }

    /**
     * Class in charge of translating movement to changes in children views.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        // Per-gesture state, cleared in onDown except handoffUp, which is written at every
        // handoff. The two state flags lock the axis, and the handoff fields track movement after
        // the list has reached an end.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling runs only on the vertical axis and only if the gesture was not locked
            // horizontal; the sign of velocityY is flipped before RecyclerView.fling.
            if (DpsRecyclerView.this.canScrollVertically() && !inScrollHorizontalState) {
                return DpsRecyclerView.this.fling(0, (int) -velocityY);
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D desiredDelta) {
            // The axis is fixed once per gesture from the first request: a larger x locks
            // horizontal, and anything else, a tie included, locks vertical.
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                if (Math.abs(desiredDelta.x) > Math.abs(desiredDelta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            // After a handoff, every request is declined until allowScroll sees the movement
            // reverse.
            if (hasHandedOffScroll) {
                return null;
            }

            ScrollDescriptor scrollDescriptor = new ScrollDescriptor();
            if (!hasHandedOffScroll) {
                if (inScrollHorizontalState) {
                    // In a horizontal gesture the descriptor carries only the y part of the
                    // request, unclipped.
                    scrollDescriptor.delta.y = desiredDelta.y;
                } else {
                    // The room left is the maximum range minus the offset going down, and the
                    // offset itself going up. The requested y is clipped to it, while x passes
                    // through.
                    int scrollRangeMax = DpsRecyclerView.this.computeVerticalScrollRange()
                            - DpsRecyclerView.this.computeVerticalScrollExtent();
                    int scrollOffset = DpsRecyclerView.this.computeVerticalScrollOffset();
                    scrollDescriptor.delta.x = desiredDelta.x;
                    if (desiredDelta.y > 0) {
                        // Example: range 2000, extent 400, offset 1500, desired 250 gives 100, and
                        // the handoff flag is set below.
                        scrollDescriptor.delta.y = Math.min(desiredDelta.y, scrollRangeMax - scrollOffset);
                    } else {
                        // Example: offset 30 with a desired -80 gives -30, clipped at the top.
                        scrollDescriptor.delta.y = Math.max(desiredDelta.y, scrollOffset * -1);
                    }
                }

                // Any clipping marks a handoff and records its direction: a positive desired y
                // sets handoffUp false, a negative one sets it true. A horizontal gesture never
                // clips, so it never hands off.
                if (scrollDescriptor.delta.y != desiredDelta.y) {
                    hasHandedOffScroll = true;
                    if (desiredDelta.y > 0) {
                        handoffUp = false;
                    } else {
                        handoffUp = true;
                    }
                }
                // consumed now refers to the same vector object as delta.
                scrollDescriptor.consumed = scrollDescriptor.delta;
            }

            // Example: a desired (0, -50) at offset 0 gives (0, 0), so this returns null, but the
            // handoff was already recorded above.
            if (scrollDescriptor.consumed.equals(0, 0)) {
                return null;
            }

            return scrollDescriptor;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            if (hasHandedOffScroll) {
                // While handed off, incoming y is summed, and when the sum crosses zero against
                // the handoff direction, scrolling is taken back. Example: with handoffUp true and
                // a sum of -40, a y of 60 makes the sum 20, so y 40 is returned and the sum
                // resets.
                verticalHandoffDistance += delta.y;
                if ((handoffUp && verticalHandoffDistance > 0)
                        || (!handoffUp && verticalHandoffDistance < 0)) {
                    hasHandedOffScroll = false;
                    Vector2D returnDelta = new Vector2D(delta.x, delta.y - verticalHandoffDistance);
                    verticalHandoffDistance = 0;
                    return returnDelta;
                }
            }
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D desiredDelta, ScrollDescriptor scrollDescriptor) {
            // Only vertical gestures move the list; a horizontal delta is returned without
            // scrolling.
            if (inScrollVerticalState) {
                DpsRecyclerView.this.scrollBy(0, delta.y);
            }
            return delta;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // trackScroll, which does nothing here, is the subclass hook for the end of a vertical
            // drag.
            if (inScrollVerticalState) {
                DpsRecyclerView.this.trackScroll();
            }

            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

}
