/*
 * Tappable pill-shaped layout that forwards clicks to an AbstractEntityViewController through
 * onUpdatePillTapped and can be restyled from a chrome style descriptor. Touches arrive through
 * its own gesture listener: onDown and onUp report the events as handled, and onSingleTapUp calls
 * performClick, which runs the click listener installed by the constructor. Clicks do nothing
 * until setViewController supplies a controller. setCustomStyle finds the icon and text children,
 * applies each non-null style field, and recomputes the pill's height from the chosen font size.
 */
package com.adobe.dps.viewer.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.utils.FontUtils;

public class UpdatePill extends RelativeLayout implements HasOnGestureListener, ChromeView {
    private OnGestureListener _gestureListener;
    private AbstractEntityViewController _viewController;

    public UpdatePill (Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pulls this view's dependencies from the application-wide object graph during
        // construction.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        addOnClickListener();
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Going through performClick runs the OnClickListener set in addOnClickListener,
                // together with the platform's normal click handling such as the accessibility
                // event.
                UpdatePill.this.performClick();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                return true;
            }
        };
    }

    public void setViewController(AbstractEntityViewController vc) {
        _viewController = vc;
    }

    private void addOnClickListener() {
        this.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // _viewController stays null until setViewController is called, so taps before
                // that are ignored.
                if (_viewController != null)
                    _viewController.onUpdatePillTapped(UpdatePill.this); 
            }

        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
        // Both lookups expect these child ids in the inflated layout; if one is missing, the
        // result is null and the matching style field below throws a NullPointerException.
        ImageView refreshIcon = (ImageView)this.findViewById(R.id.refresh_icon);
        TextView pillText = (TextView)this.findViewById(R.id.pill_text);

        if(styleDescriptor != null) {
            if(styleDescriptor.fontColor != null) {
                pillText.setTextColor(styleDescriptor.fontColor);
            }
            if(styleDescriptor.fontFace != null) {
                pillText.setTypeface(fontUtils.getFontFace(styleDescriptor.fontFace));
            }
            if(styleDescriptor.fontSize != null) {
                // The one-argument setTextSize takes scaled-pixel units, so getTextSize below
                // returns the converted pixel size that the height is built from.
                pillText.setTextSize(styleDescriptor.fontSize);
                // Needs existing layout params, from the parent or from inflation; otherwise
                // params is null and the height assignment fails.
                ViewGroup.LayoutParams params = this.getLayoutParams();
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Scale comes from metrics.density. For example, a density of 2.0 gives 40 px of
                // padding, and 32 px text then gives a 72 px height.
                float density = metrics.density;
                int verticalPadding = Math.round(20f * density);
                params.height =  Math.round(pillText.getTextSize() + verticalPadding);
                this.setLayoutParams(params);
                this.requestLayout();
            }
            if(styleDescriptor.primaryColor != null) {
                refreshIcon.setColorFilter(styleDescriptor.primaryColor);
            }
            if(styleDescriptor.backgroundColor != null) {
                Drawable background = getBackground();
                // Expects a background drawable to be set. SRC_IN keeps the drawable's shape and
                // alpha mask but replaces its colour with the style's background colour.
                background.setColorFilter(styleDescriptor.backgroundColor, PorterDuff.Mode.SRC_IN);
                if(styleDescriptor.backgroundOpacity !=  null) {
                    // Opacity is a 0–1 fraction mapped onto the drawable's 0–255 alpha and
                    // truncated; for example, 0.5 gives (int)127.5 = 127.
                    background.setAlpha((int)(styleDescriptor.backgroundOpacity*255.0f));
                }
            }
        }
    }
}
