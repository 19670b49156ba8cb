package com.adobe.dps.viewer.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The root of the collection screen. DrawerLayout consumes every touch that reaches it, but the
 * viewer's gestures are detected by the activity from the touches no view consumed. A gesture
 * that the drawer does not use is therefore handed on to the activity's onTouchEvent.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Width in pixels of the strip along the left edge where a swipe opens the drawer; the same
     * width as DrawerLayout's own edge (20dp). Gestures that start inside it belong to the drawer.
     */
    public static float SWIPE_OPEN_THRESHOLD = 0;

    private static final float SWIPE_OPEN_THRESHOLD_DP = 20;

    private Activity _activity = null;

    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean _isForwardingGesture = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        SWIPE_OPEN_THRESHOLD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_OPEN_THRESHOLD_DP,
                context.getResources().getDisplayMetrics());
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If a drawer is showing or the gesture starts in the edge strip of an unlocked drawer,
        // the gesture is the drawer's: it drags, settles or closes the drawer.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final boolean isDrawerShowing = isDrawerVisible(GravityCompat.START);
            final boolean isDrawerSwipe = ev.getRawX() < SWIPE_OPEN_THRESHOLD
                    && getDrawerLockMode(GravityCompat.START) == LOCK_MODE_UNLOCKED;
            _isForwardingGesture = !isDrawerShowing && !isDrawerSwipe;
        }

        final boolean handled = super.onTouchEvent(ev);

        if (_isForwardingGesture && _activity != null) {
            // The activity expects window coordinates, and this layout may not sit at the window's
            // origin.
            final int[] location = new int[2];
            getLocationInWindow(location);
            final MotionEvent windowEvent = MotionEvent.obtain(ev);
            windowEvent.offsetLocation(location[0], location[1]);
            _activity.onTouchEvent(windowEvent);
            windowEvent.recycle();
        }
        return handled;
    }
}
