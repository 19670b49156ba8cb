package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An ImageView button whose click first tells the injected MemoryManager that lifecycle windows
 * are invalidated, then runs any extra listeners added through addOnClickListener. While custom
 * gestures are on, it refuses real touches, and its gesture listener turns a single tap into
 * performClick.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

    @Inject MemoryManager _memoryManager;

    /**
     * Controls whether to use custom gesture listeners or not
     */
    private boolean _customGesturesEnabled = true;
    /**
     * Extra click listeners, run in the order they were added; one added twice runs twice.
     */
    private final List<OnClickListener> _clickListeners = new ArrayList<>();

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fields are injected in the constructor, so _memoryManager is set before the click
        // handler below can run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // This takes the view's single OnClickListener slot. A later setOnClickListener would
        // replace both the memory-manager call and the extra listeners, which is why extra
        // listeners go through addOnClickListener.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
                for (OnClickListener listener : _clickListeners) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    /**
     * Allows one to enable/disable custom gesture listeners
     */
    public void setCustomGesturesEnabled(boolean enabled) {
        this._customGesturesEnabled = enabled;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap goes through performClick, so the same handler runs as for a normal click.
            return InvalidateLifecycleButton.this.performClick();
        }

        @Override
        public boolean onDown(MotionEvent evt) {
            return true;
        }

    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While custom gestures are on, real touches are refused and taps arrive only through the
        // gesture listener; when they are off, ImageView's own touch handling runs.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
