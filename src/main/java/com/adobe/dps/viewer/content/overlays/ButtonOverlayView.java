/*
 * Shows an image button overlay: a rendered up-state bitmap normally and a down-state bitmap while
 * pressed, combined in a StateListDrawable. An anonymous OverlayLifecycleDelegate drives loading.
 * Near and in-view start async rendering of each asset, while far, outside and exit-far cancel the
 * renders and release the bitmaps; exit-far also saves the pressed state into the data store so a
 * later instance can restore it. Touches reach the button only through the gesture listener, which
 * fires a CLICK on the event signal when a gesture ends unless a long press, scroll, scale or
 * double tap claimed it. Match bindings on "selected" drive the pressed state from outside.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.adobe.dps.viewer.analytics.ITrackableOverlay;
import com.adobe.dps.viewer.analytics.OverlayTracker;
import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.IOverlayBinding;
import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.StartOverlayAction;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.AbstractRenderer;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.binding.IBindableOverlayView;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;

public class ButtonOverlayView extends ImageButton implements IContent, IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay {

    /**
     * Cleared on each onDown; long press, scroll, double tap, scale begin and onUp set it, so a
     * gesture dispatches at most one CLICK and none after those gestures.
     */
    private boolean _gestureHandled;

    /** the listener we use to detect taps and swipes */
    private OnGestureListener.SimpleOnGestureListener    _gestureListener = null;

    /** whether or not we are pressed before onDown is sent */
    private boolean _isPressedBeforeOnDown = false;

    // Bitmaps that are rendered based on your up/down state
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Non-null once a render has started, so loadAssets never starts a second render; cleared only
     * in unloadAssets.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    /**
     * Bitmap held by this view and released in unloadAssets; stays null while the asset is absent,
     * unrendered or rendered as null.
     */
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Mirror of the pressed state, updated by setPressed, so onWindowFocusChanged can restore it.
     */
    private boolean _pressed;
	private OverlayTracker _tracker = null;

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;
    private final DynamicContentContext _contentContext;
    private final ButtonOverlay _overlay;
    /**
     * True when any binding is a MatchOverlayBinding; the pressed look is then left to the binding
     * and is not cleared when a touch ends.
     */
    private final boolean _hasMatchBinding;
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Estimated bytes for both state bitmaps, computed once; reported only for NEAR and IN_VIEW.
     */
    private final int _memoryEstimate;
    
	/**
	 * The cast requires the dynamic content to be an Article. The constructor only creates
	 * renderers and restores state; rendering waits for the lifecycle delegate.
	 */
	ButtonOverlayView(CollectionContext collectionContext,
                      DynamicContentContext contentContext,
                      ButtonOverlay overlay,
                      IOverlayDataStore dataStore,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());
        _bindingService = collectionContext.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _contentContext = contentContext;
        _overlay = overlay;
		_tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());
        String contentDescriptionForAutomation = _overlay.contentDescriptionForAutomation;
        if (contentDescriptionForAutomation != null) {
            setContentDescription(contentDescriptionForAutomation);
        }
        // A single match binding anywhere in the list is enough; a null list means none.
        List<IOverlayBinding> bindings = _overlay.bindings;
        boolean hasMatch = false;
        if (bindings != null) {
            for (IOverlayBinding binding : bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatch = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatch;
        // A transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        initializeGestureDetector();

        Asset upStateAsset = _overlay.normalAsset;
        if (upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(upStateAsset);
        }

        Asset downStateAsset = _overlay.downAsset;
        if (downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(downStateAsset);
        }

        // A stored value that is not a Boolean, including null, leaves the pressed state as it is.
        restoreFromDataStore(dataStore);

        // Loading happens after the base handling on near and in-view, while unloading happens
        // before it on far, outside and exit-far.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {

            @Override
            public void onNear(int priority, WindowLocation windowLocation) {
                super.onNear(priority, windowLocation);
                ButtonOverlayView.this.loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                ButtonOverlayView.this.loadAssets();
            }

            @Override
            public void onFar(int priority, WindowLocation windowLocation) {
                ButtonOverlayView.this.unloadAssets();
                super.onFar(priority, windowLocation);
            }

            @Override
            public void onOutside() {
                ButtonOverlayView.this.unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                ButtonOverlayView.this.unloadAssets();
                // Saved after unloading so a later view built with the same data store restores
                // the pressed state in its constructor.
                ButtonOverlayView.this.storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };
        restoreFromDataStore(dataStore);

        // An absent asset adds 0, so a button with only a normal asset reports only the up-state
        // estimate.
        int downStateMemoryEstimate = 0;
        int upStateMemoryEstimate = 0;
        Asset normalAsset = _overlay.normalAsset;
        if (normalAsset != null) {
            upStateMemoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(normalAsset.size.width, normalAsset.size.height);
        }
        Asset downAsset = _overlay.downAsset;
        if (downAsset != null) {
            downStateMemoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(downAsset.size.width, downAsset.size.height);
        }
        _memoryEstimate = upStateMemoryEstimate + downStateMemoryEstimate;
    }

    private void initializeGestureDetector() {
        _gestureListener = new  OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Remembers the look before the touch so a gesture that turns into a scroll,
                // double tap or scale can restore it, e.g. a button selected by a match stays
                // selected after a scroll.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                // Shows the down state at once, before the gesture is classified.
                setPressed(true);
                return true; // make sure we get the other events as well.
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // not handled, but we don't want a description to come up.
                //  long press is only done when the user holds down the button long enough.
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // @see onwWndowFocusChanged
                if (!_hasMatchBinding) {
                    // With a match binding the pressed look stays after release, and handleMatch
                    // decides when it clears.
                    setPressed(false);
                }
                // Sets the flag right after dispatching so the same gesture cannot produce a
                // second CLICK.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                // @see onwWndowFocusChanged
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D direction) {
                // The touch became a scroll: the pre-touch look comes back and no CLICK is sent;
                // null is returned for every direction.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap restores the pre-touch look and suppresses the CLICK that onUp
                // would send.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;   // true does take precedence
            }

        };
    }

    /**
     * The same listener object serves as both the gesture and the double-tap listener.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch cancels the press the same way a scroll does; returning false here and in
        // onScale leaves scaling to other listeners.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService overlayBindingActionService) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingActionService) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // we don't handle touch events, but the gesture detector does.
        return false;
    }

    /**
     * If every present asset already has its bitmap, the view is marked FULL at once. Otherwise
     * each renderer gets the delegate's current priority and any render not yet started begins;
     * FULL is then set by updateDrawable once all bitmaps arrive. With only a normal asset, one
     * finished render is enough.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            // The bitmaps are already there. Just mark as loaded.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            AbstractRenderer upStateRenderer = _upStateRenderer;
            if (upStateRenderer != null) {
                upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                // onNear and onInView can both call this, and the future check keeps the second
                // call from rendering again.
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            AbstractRenderer downStateRenderer = _downStateRenderer;
            if (downStateRenderer != null) {
                downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * The callback matches the renderer by identity to pick which bitmap field to fill, then
     * builds the drawable once both present assets have bitmaps.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap bitmap) {
                IContentLifecycle.LifecycleState currentState = _lifecycleDelegate.getLifecycleState();
                // A lifecycle state declared before NEAR counts as out of range: the late bitmap
                // is released and not stored.
                if (currentState.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    if (bitmap != null) {
                        bitmap.release();
                    }
                    // we're out of the window and landed here later in taskqueue.
                    return;
                }
                // A null result is stored as null, so allBitmapsAreLoaded stays false for that
                // asset and no drawable is set; the kept future blocks a new render until
                // unloadAssets runs.
                if (bitmap == null) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                }
                if (renderer == _downStateRenderer) {
                    _downStateBitmap = bitmap;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = bitmap;
                }

                if (allBitmapsAreLoaded()) {
                    // The drawable is built and set on the UI thread, whatever thread ran this
                    // callback.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDrawable();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellation comes from unloadAssets cancelling the future and is not logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    /**
     * A missing asset counts as loaded, so a button with neither asset is always fully loaded.
     */
    private boolean allBitmapsAreLoaded() {
        return (_overlay.downAsset == null || _downStateBitmap != null)
                && (_overlay.normalAsset == null || _upStateBitmap != null);
    }

    /**
     * StateListDrawable uses the first entry whose states match, and the empty state set matches
     * any state, so the pressed entry must be added first. Pressed picks the down bitmap;
     * unpressed skips it and falls to the up bitmap. With only a down bitmap, nothing is drawn
     * while unpressed.
     */
    private void updateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            int state_pressed = android.R.attr.state_pressed;
            stateListDrawable.addState(
                new int [] {state_pressed},
                new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            stateListDrawable.addState(
                new int [] {},
                new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        // the drawable references the bitmaps; as long as it's in the view,
        // we wanna keep em.
        setImageDrawable(stateListDrawable);
        // The button becomes FULL only here or in loadAssets when the bitmaps already exist.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Detaches the drawable before releasing the bitmaps so the view no longer draws them. It then
     * cancels each future and renderer and nulls the futures so the next loadAssets renders again.
     * Ready state drops to NONE.
     */
    private void unloadAssets() {
        setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public com.adobe.dps.viewer.analytics.OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Only the near and in-view states count the bitmap memory; every other state reports 0.
        switch (lifecycleState) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        // Only the pressed state is persisted, keyed by this button's overlay data.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object value = dataStore.retrieveDataForOverlay(getData());
        if (value instanceof Boolean) {
            setPressed((boolean) value);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean value) {
        // Only the "selected" attribute is handled; matches on any other attribute are ignored.
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(value);            
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Listeners on the event signal receive a new Event carrying only the type.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        Event event = new Event();
        event.type = eventType;
        _eventSignal.dispatch(event);
    }

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        if ((action instanceof StartOverlayAction)) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The layer type is never changed here, and false is always returned.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Read before super, which may change the pressed state through the overridden setPressed.
        boolean pressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        // the focus change may reset the pressed state,
        // so we'll restore the pressed state manually.

        setPressed(pressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Every pressed change must go through here so _pressed stays in step with the view.
        super.setPressed(pressed);
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // we may end up on the binding thread when calling handleMatch
        if (_threadUtils.isMainThread()) {
            // On the main thread the state is applied at once; on any other thread it is posted to
            // the UI thread.
            setPressed(pressed);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }

}
