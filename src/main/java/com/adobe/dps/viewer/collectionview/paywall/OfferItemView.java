/*
 * A row view for one purchase offer. init supplies the element, the offer, the gesture mode and
 * the purchase dependencies. A click runs the purchase of the offer's id on the background
 * executor, using the current DpsActivity. With custom gestures enabled, onTouchEvent declines
 * touches and the gesture listener turns a single tap into performClick, so taps arrive through
 * the custom gesture system instead of standard touch handling.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.Offer;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

/**
 * A LinearLayout which handles offer selection and purchasing.
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener {
    private Offer _offer = null;
    private ContentElement<?> _element = null;

    /**
     * Decides if this view handles custom gestures or passes them on to its parents.
     */
    private boolean _customGesturesEnabled = true;
    /**
     * Null until init runs; a click before init takes the logged error branch because _offer and
     * _element are still null.
     */
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // Return true as a gesture must be handled for the single tap event to fire.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick fires the click listener installed in the constructor, which starts the
            // purchase.
            return performClick();
        }
    };

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                final Activity activity = MainApplication.getCurrentActivity();
                // The purchase needs bound data and a current DpsActivity, and the service call
                // runs on the executor instead of the UI thread.
                if (_offer != null && _element != null && activity instanceof DpsActivity) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _purchasingService.purchase((DpsActivity) activity, _offer.id);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor,
            PurchasingService purchasingService) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the event, so it goes back up to the parent views and the
        // gesture listener handles taps instead.
        if (_customGesturesEnabled) {
            return false;
        }

        return super.onTouchEvent(event);
    }
}
