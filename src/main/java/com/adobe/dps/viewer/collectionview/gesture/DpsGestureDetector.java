package com.adobe.dps.viewer.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gesture detector that forwards motion events to a {@link DpsGestureListener},
 * handling 2-finger pinch/zoom gestures through a {@link DpsScaleGestureDetector}.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector
{
    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    /**
     * Bound to the main looper, so the scaling reset always runs on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * The set of views that the gesture detector is aware of and working on
     */
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener dpsGestureListener)
    {
        super(context, dpsGestureListener);
        if(dpsGestureListener == null){
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // With long press off, holding a finger never reaches the listener's long-press callback.
        setIsLongpressEnabled(false);
        _gestureListener = dpsGestureListener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    private Runnable _resetIsScaling = new Runnable()
    {
        @Override public void run()
        {
            _isScaling = false;
        }
    };

    /**
     * Accepts MotionEvents and dispatches events to a {@link DpsGestureListener}
     * when complex gestures are detected.
     *
     * @param event The motion event to be interpreted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // first handle 2-finger pinch/zoom gestures
        _scaleGestureDetector.onTouchEvent(event);
        boolean retVal = false;
        // While a two-pointer pinch is underway, the base detector does not see the event, so taps
        // and flings are not reported mid-pinch.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2)
        {
            retVal = true;
            _isScaling = true;
        }
        else
        {
            retVal |= super.onTouchEvent(event);
        }

        // handle UP, CANCEL, and DOWN pointer events
        int action = event.getActionMasked();
        Handler handler = _handler;
        if(action == MotionEvent.ACTION_DOWN) 
        {
            _dpsHandlingPointer = true;
            _isScaling = false;
            // A new gesture cancels a pending reset, so a pinch starting within 100 ms is not
            // cleared partway through.
            handler.removeCallbacks(_resetIsScaling);
        }
        else if(action == MotionEvent.ACTION_UP) 
        {
            retVal |= _gestureListener.onUp(event);
            _dpsHandlingPointer = false;
            // isScaling() stays true for 100 ms after lift, so callers checking right after
            // ACTION_UP still treat the gesture as a pinch.
            handler.postDelayed(_resetIsScaling, 100);
        }
        else if(action == MotionEvent.ACTION_CANCEL)
        {
            // Cancel clears only the pointer flag. _isScaling is left as is and no reset is
            // posted.
            _dpsHandlingPointer = false;
        }

        return retVal;
    }

    public boolean isDpsHandlingPointer()
    {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean status)
    {
        _dpsHandlingPointer = status;
    }

    public boolean isScaling()
    {
        return _isScaling;
    }

    /**
     * Adds the given view to the set of views in motion.
     *
     * @param inMotion  The view to be added to the set of Views this detector is aware of when resolving
     *                  future gestures.
     */
    public void addViewInMotion(View inMotion)
    {
        synchronized (_viewsInMotion)
        {
            // The set holds views weakly, so views dropped elsewhere leave it without an explicit
            // remove.
            _viewsInMotion.add(inMotion);
        }
    }

    public void removeViewInMotion(View inMotion)
    {
        synchronized (_viewsInMotion)
        {
            _viewsInMotion.remove(inMotion);
        }
    }

    public void reset()
    {
        _viewsInMotion.clear();
        _gestureListener.reset();
    }
}
