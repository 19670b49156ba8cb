package com.adobe.dps.viewer.content.overlays;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.articlemodel.ChangeStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.IOverlayBinding;
import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.MultiStateOverlay;
import com.adobe.dps.viewer.articlemodel.NextStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dps.viewer.articlemodel.ResetOverlayAction;
import com.adobe.dps.viewer.articlemodel.StopOverlayAction;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.IScalableContent;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.binding.IBindableOverlayView;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DpsIterator;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays and animates between the states of a particular {@link MultiStateOverlay}.
 * Each state is shown by a {@link StateView}; the states around the current one are loaded according to the lifecycle window of this overlay.
 */
public class MultiStateOverlayView extends ViewGroup implements IOverlayView, IBindableOverlayView,
        IOverlayActionTarget, HasOnGestureListener, HasOnDoubleTapListener, IScalableContent {
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final OverlayFactory _overlayFactory;
    private final OverlayBindingActionService _bindingService;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;

    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<StateView> _stateChangedSignal;

    /**
     * Keyed by state id. Only states with children have an entry.
     */
    private final Map<String, StateView> _stateViewsById;
    /**
     * The order of this list defines the indexes used by _index and the lifecycle windows.
     */
    private final List<StateView> _stateViews;
    /**
     * Same states and same order as _stateViews, because both are filled in one loop.
     */
    private final List<MultiStateOverlay.State> _states = new ArrayList<MultiStateOverlay.State>();
    /**
     * List of the {@link StateView}s that are currently loaded as a result of {@link #loadStates(int, Window, int)}
     */
    private final HashSet<StateView> _loadedStates;
    private final int[] _lastLifecycleWindows;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Index of the current state in {@link #_stateViews}
     */
    private int _index = -1;
    /**
     * Named-state that is currently loaded and is most likely the same as {@link #_stateViews}.get(_index) but may not exactly match due to when and how
     * {@link #switchToState(MultiStateOverlay.State)} can be called.
     */
    private MultiStateOverlay.State _currentState = null;
    /**
     * This {@link PlaySlideshowTask} manages the state changes and timing for playing the animations for this {@link MultiStateOverlay}.
     * It can be stopped through {@link #stopPlayingSlideshow()}.
     */
    private PlaySlideshowTask _playSlideshowTask;
    /**
     * Used for both checking access to the current animation and access to the current state to swap in and out
     *
     * @see #_currentState
     */
    private final Object _animationLock = new Object();
    /**
     * This is a reference to the current {@link SlideshowAnimator} responsible for animating between {@link StateView}s.
     */
    private SlideshowAnimator _animator;

    private boolean _needsDispatchEnterViewOnLoad = false;
    private boolean _processedEnterView;
    private final Rect _viewPositionRect;
    private final Rect _viewportRect;
    private boolean _willRespondToDoubleTap = false;
    private boolean _willRespondToTap = false;
    private float _anchorScalingFactor = 1;
    private float _currentScalingFactor = 1;

    private final Runnable _requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            // A stop caused by a configuration change leaves the slideshow as it is. Any other
            // stop pauses it.
            if (_playSlideshowTask != null
                    && !_collectionContext.getActivity().isChangingConfigurations()) {
                _playSlideshowTask.pause();
            }
        }
    };

    MultiStateOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext,
                          MultiStateOverlay overlay, IOverlayDataStore overlayDataStore, OverlayFactory overlayFactory, PlaySlideshowTaskFactory playSlideshowTaskFactory, SignalFactory signalService, ThreadUtils threadUtils) {
        super(collectionContext.getActivity());
        _viewPositionRect = new Rect(0, 0, 0, 0);
        _viewportRect = new Rect(0, 0, 0, 0);
        _processedEnterView = false;

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _overlayFactory = overlayFactory;
        _bindingService = collectionContext.getOverlayBindingActionService();
        _lifecycleDelegate = new MsoLifecycleDelegate(this, _bindingService, overlayDataStore, signalService);
        // A hidden-until-triggered overlay starts with no state to load, so nothing else would
        // mark it ready.
        if(_overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        _playSlideshowTaskFactory = playSlideshowTaskFactory;

        _propertyChangeSignal = signalService.createSignal();
        _eventSignal = signalService.createSignal();
        _stateChangedSignal = signalService.createSignal();

        Map<String, StateView> statesById = new HashMap<String, StateView>();
        _stateViewsById = statesById;
        _stateViews = new ArrayList<StateView>();
        _loadedStates = new HashSet<StateView>();

        // Slots 0 to 3 hold the in-view, near, far and outside sizes of the last window passed to
        // loadStates. Slot 4 holds the previous index it kept loaded, or -1 when there is none.
        _lastLifecycleWindows = new int[5];
        _lastLifecycleWindows[4] = -1;

        // Must run after the signals and collections above exist, since loading the restored state
        // can dispatch through them.
        initializeStateViews(overlayDataStore);

        if(_overlay.bindings != null){
            for(IOverlayBinding binding : _overlay.bindings){
                if(binding instanceof OnEventOverlayBinding){
                    OnEventOverlayBinding.Type type = ((OnEventOverlayBinding)binding).type;
                    if(type == OnEventOverlayBinding.Type.CLICK){
                        _willRespondToTap = true;
                    }
                    else if(type == OnEventOverlayBinding.Type.DOUBLECLICK){
                        _willRespondToDoubleTap = true;
                    }
                }
            }
        }

        final boolean swipeToChangeState = _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE;
        final boolean reverseSwipeGestures = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        final boolean verticalSwipeGestures = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            private int cummulativeScroll = 0;
            private boolean swipeToChangeResponded = false;
            private Boolean consumeScrolls = null;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false lets the gesture go to the parent when this overlay reacts to
                // neither swipes nor taps.
                if (!swipeToChangeState && !_willRespondToTap && !_willRespondToDoubleTap) {
                    return false;
                }
                consumeScrolls = null;
                swipeToChangeResponded = false;
                cummulativeScroll = 0;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_willRespondToTap) {
                    handleTap();
                }
                return _willRespondToTap;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (_willRespondToDoubleTap) {
                    handleDoubleTap();
                }
                return _willRespondToDoubleTap;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velx, float vely) {
                // A fling is swallowed only when the gesture was locked to this overlay. An
                // undecided or cross-axis gesture passes it on.
                return (consumeScrolls != null) ? consumeScrolls : false;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D scroll) {
                if (!swipeToChangeState || (consumeScrolls != null && !consumeScrolls)) {
                    return null;
                }

                ScrollDescriptor scrollDescriptor = new ScrollDescriptor();
                // The first scroll of a gesture decides its direction. Mostly along the swipe axis
                // locks the gesture to this overlay. Mostly across it hands the rest of the gesture
                // on. An equal split leaves it undecided until the next scroll.
                if (consumeScrolls == null) {
                    if (Math.abs(verticalSwipeGestures ? scroll.y : scroll.x) > Math.abs(verticalSwipeGestures ? scroll.x : scroll.y)) {
                        consumeScrolls = true;
                    } else if (Math.abs(verticalSwipeGestures ? scroll.x : scroll.y) > Math.abs(verticalSwipeGestures ? scroll.y : scroll.x)) {
                        consumeScrolls = false;
                        return null;
                    } else {
                        return null;
                    }
                }

                // Claiming the whole scroll and leaving no delta keeps the parent from moving
                // while the swipe is handled here.
                scrollDescriptor.delta.x = 0;
                scrollDescriptor.delta.y = 0;
                scrollDescriptor.consumed.x = scroll.x;
                scrollDescriptor.consumed.y = scroll.y;
                return scrollDescriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D totalScroll, Vector2D scroll, ScrollDescriptor scrollDescriptor) {
                // Only one state change happens per gesture. Once the running distance along the swipe axis
                // passes 20 in either direction, later scroll events are ignored until the next
                // onDown resets the counters.
                if (!swipeToChangeResponded) {
                    // Reversed swipe behaviours flip the sign, so a scroll that would go to the
                    // next state goes to the previous one instead.
                    if (reverseSwipeGestures) {
                        cummulativeScroll -= verticalSwipeGestures ? scroll.y : scroll.x;
                    } else {
                        cummulativeScroll += verticalSwipeGestures ? scroll.y : scroll.x;
                    }
                    if (cummulativeScroll > 20) {
                        swipeToChangeResponded = true;
                        stopPlayingSlideshow();
                        switchToNextState(_overlay.circularViewEnabled);
                    } else if (cummulativeScroll < -20) {
                        swipeToChangeResponded = true;
                        stopPlayingSlideshow();
                        switchToPreviousState(_overlay.circularViewEnabled);
                    }
                }
                return scrollDescriptor.consumed;
            }
        };

        collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
    }

    /**
     * Walks outward from {@code indexToLoad} and moves each {@link StateView} into the lifecycle state matching its distance within the given window.
     * States that are no longer inside the window are moved outside and unfocused.
     *
     * @param indexToLoad   Index of the state to center the window on.
     * @param window        Use one of {@code IN_VIEW, NEAR, FAR, OUTSIDE}.
     * @param previousIndex Index of the previously active {@link StateView}, or -1. It is kept loaded until {@link #processAnySkippedStates()} runs.
     */
    private void loadStates(int indexToLoad, Window window, int previousIndex) {
        // A state kept loaded by the previous call is placed first, using the windows saved with
        // it, before those windows are overwritten below.
        if (_lastLifecycleWindows[4] != -1) {
            processAnySkippedStates();
        }
        _lastLifecycleWindows[0] = window.inView;
        _lastLifecycleWindows[1] = window.near;
        _lastLifecycleWindows[2] = window.far;
        _lastLifecycleWindows[3] = window.outside;
        // Slot 4 holds the pending previous index. -1 means nothing is waiting for
        // processAnySkippedStates.
        _lastLifecycleWindows[4] = previousIndex;
        // Working copy of what was loaded before. Every state reached again is removed from it,
        // and whatever remains is moved outside and unfocused below.
        Set<StateView> lastLoadedStates = (Set<StateView>) _loadedStates.clone();
        _loadedStates.clear();

        WindowLocation loc = _lifecycleDelegate.getWindowLocation();
        if (indexToLoad >= 0) {
            DpsIterator<StateView> viewTraverser = new DpsIterator<StateView>(_stateViews, indexToLoad, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
            // Stop as soon as the traversal wraps around to an already loaded state
            while (viewTraverser.hasNext()) {
                int i = viewTraverser.getIndexOfNextItem();
                // Distance wraps around the ends of the list. With 5 states and indexToLoad 0,
                // state 4 gives abs 4 and then min(4, 5 - 4) = 1, so it counts as a direct
                // neighbour.
                int indexDelta = Math.abs(indexToLoad - i);
                indexDelta = Math.min(indexDelta, (_stateViews.size() - indexDelta));

                StateView nextSlide = viewTraverser.next();

                if(_loadedStates.contains(nextSlide)) {
                    break;
                }
                // The state being left is kept loaded without a lifecycle call so it can stay on
                // screen during the transition. processAnySkippedStates places it once the change
                // has finished.
                if (i == previousIndex) {
                    _loadedStates.add(nextSlide);
                    lastLoadedStates.remove(nextSlide);
                } else if (window.inView > 0 && indexDelta < window.inView) {
                    _loadedStates.add(nextSlide);
                    lastLoadedStates.remove(nextSlide);

                    nextSlide.getLifecycleDelegate().onInView();
                } else if (window.near > 0 && indexDelta < window.inView + window.near) {
                    _loadedStates.add(nextSlide);
                    lastLoadedStates.remove(nextSlide);

                    nextSlide.getLifecycleDelegate().onNear(indexDelta - window.inView, loc);
                } else if (window.far > 0 && indexDelta < window.inView + window.near + window.far) {
                    _loadedStates.add(nextSlide);
                    lastLoadedStates.remove(nextSlide);

                    nextSlide.getLifecycleDelegate().onFar(indexDelta - window.inView - window.near, loc);
                } else if (window.outside > 0 && indexDelta < window.inView + window.near + window.far + window.outside) {
                    _loadedStates.add(nextSlide);
                    lastLoadedStates.remove(nextSlide);

                    nextSlide.getLifecycleDelegate().onOutside();
                } else {
                    // The first state beyond the summed window ends the walk, so the traversal
                    // must never yield a nearer state after a farther one.
                    break;
                }
            }
        }

        // The state being transitioned away from stays loaded
        StateView currentActiveSlide = (previousIndex <= -1 || previousIndex >= _stateViews.size()) ? null : _stateViews.get(previousIndex);
        if (currentActiveSlide != null) {
            _loadedStates.add(currentActiveSlide);
            lastLoadedStates.remove(currentActiveSlide);
        }

        if (!lastLoadedStates.isEmpty()) {
            for (StateView stateView : lastLoadedStates) {
                stateView.getLifecycleDelegate().onOutside();
                stateView.getLifecycleDelegate().onUnfocus();
            }
        }

        // Transition callbacks go only to states that are still loaded, and only while this
        // overlay is focused.
        if (indexToLoad >= 0 && this.getLifecycleDelegate().isFocused()) {
            StateView newActiveSlide = _stateViews.get(indexToLoad);

            for (StateView stateView : _loadedStates) {
                if (stateView == newActiveSlide) {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                } else if (stateView == currentActiveSlide) {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
                } else {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }
        }
    }

    /**
     * Moves the state kept loaded by the last {@link #loadStates(int, Window, int)} call into the lifecycle state matching its distance from the current index.
     */
    private void processAnySkippedStates() {
        if (_lastLifecycleWindows[4] > -1) {
            int lastInViewWindow = _lastLifecycleWindows[0];
            int lastNearView = _lastLifecycleWindows[1];
            int lastFarView = _lastLifecycleWindows[2];
            int lastOutsideView = _lastLifecycleWindows[3];
            int activeSlide = _lastLifecycleWindows[4];
            StateView currentActiveSlide = _stateViews.get(activeSlide);

            // Distance is measured from the current _index, not from the index the windows were
            // saved for, with the same wrap-around as loadStates.
            int indexDelta = Math.abs(_index - activeSlide);
            indexDelta = Math.min(indexDelta, (_stateViews.size() - indexDelta));

            if (lastInViewWindow > 0 && indexDelta < lastInViewWindow) {
                currentActiveSlide.getLifecycleDelegate().onInView();
            } else if (lastNearView > 0 && indexDelta < lastInViewWindow + lastNearView) {
                currentActiveSlide.getLifecycleDelegate().onNear(indexDelta - lastInViewWindow, _lifecycleDelegate.getWindowLocation());
            } else if (lastFarView > 0 && indexDelta < lastInViewWindow + lastNearView + lastFarView) {
                currentActiveSlide.getLifecycleDelegate().onFar(indexDelta - lastInViewWindow - lastNearView, _lifecycleDelegate.getWindowLocation());
            } else if (lastOutsideView > 0 && indexDelta < lastInViewWindow + lastNearView + lastFarView + lastOutsideView) {
                currentActiveSlide.getLifecycleDelegate().onOutside();
            } else {
                _loadedStates.remove(currentActiveSlide);
                currentActiveSlide.getLifecycleDelegate().onOutside();
            }
            // Distance 0 means the overlay switched back to this state and it is current again, so
            // it keeps focus.
            if (indexDelta != 0) {
                currentActiveSlide.getLifecycleDelegate().onUnfocus();
            }
            // Cleared so the kept state is placed only once, whichever of the animation end, the
            // direct switch or the next loadStates reaches here first.
            _lastLifecycleWindows[4] = -1;
        }
    }

    /**
     * Creates a {@link StateView} for every non-empty state, caching them by id and in a list for access by index.
     * Afterwards the last state is restored from the data store and {@link #loadStates(int, Window, int)} is called.
     *
     * @param overlayDataStore
     */
    private void initializeStateViews(IOverlayDataStore overlayDataStore) {
        // States without children get no StateView, so indexes in _stateViews and _states can
        // differ from positions in the overlay's states.
        for (MultiStateOverlay.State state : _overlay.states.values()) {
            if (state.children.isEmpty()) {
                continue;//need some children to show
            }
            _states.add(state);
            String stateId = state.id;
            StateView stateView = _overlayFactory.createStateView(_collectionContext, _contentContext, state, _anchorScalingFactor,
                    overlayDataStore);
            // Every state starts hidden by this overlay's visibility blocker. Only the state being
            // shown has it removed.
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);

            _stateViews.add(stateView);
            _stateViewsById.put(stateId, stateView);
            addView(stateView.getView());
        }

        // A saved state wins over the default. A saved id that maps to no StateView gives _index
        // -1, because indexOf(null) finds nothing.
        restoreFromDataStore(overlayDataStore);
        if (_currentState == null) {
            _currentState = getDefaultStateForInitialization();
        }
        if (_currentState != null) {
            _index = _stateViews.indexOf(_stateViewsById.get(_currentState.id));
            loadHelper();
        }
        // With no current state, for example when hidden until triggered, _index is -1 and nothing
        // is loaded.
        loadStates(_index, Window.OUTSIDE, -1);
    }

    /**
     * Transitions between any two {@link MultiStateOverlay.State}s
     *
     * @param newState              The {@link MultiStateOverlay.State} to transition to.
     * @param currentState          The current {@link MultiStateOverlay.State} that will be transitioning from.
     * @param transitionTimeInMilis The amount of time it should take to transition from this state to the next one.
     */
    private void startAnimations(MultiStateOverlay.State newState, MultiStateOverlay.State currentState, int transitionTimeInMilis) {
        // The animator is built at once but only started later on the UI thread, under
        // _animationLock, after any running animator is canceled.
        final SlideshowAnimator animator = new SlideshowAnimator(
                this,
                newState != null ? _stateViewsById.get(newState.id) : null,
                currentState != null ? _stateViewsById.get(currentState.id) : null,
                transitionTimeInMilis,
                _animationLock);

        // Runs when the animation ends or is canceled.
        animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
            @Override
            public void onDispatch(StateView value) {
                synchronized (_animationLock) {
                    // Unless the overlay has returned to the state animated away from, that view
                    // is hidden again with a visibility blocker.
                    if (_currentState != currentState) {
                        StateView previousView = currentState != null ? _stateViewsById.get(currentState.id) : null;
                        if (previousView != null) {
                            previousView.getLifecycleDelegate().addVisibilityBlocker(MultiStateOverlayView.this);
                        }
                    }
                    _animator = null;
                }
                _stateChangedSignal.dispatch(value);
                // A canceled animation is followed by a new loadStates call, which places any
                // skipped state itself.
                if (!animator.isCanceled()) {
                    processAnySkippedStates();
                }
            }
        });

        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (_animationLock) {
                    if (_animator != null) {
                        //multiple states could have been selected quickly, therefore the current (old)
                        //animation is ended before proceeding.
                        _animator.cancel();
                    }

                    StateView currentView = newState != null ? _stateViewsById.get(newState.id) : null;
                    if (currentView != null) {
                        bringChildToFront(currentView.getView());
                    }

                    _animator = animator;
                    _animator.start();
                }
            }
        }, 0, false);
    }

    private void handleTap() {
        dispatchEvent(OnEventOverlayBinding.Type.CLICK);
    }

    private void handleDoubleTap() {
        dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
    }

    /**
     * Utility function for dispatching an event through the event signal of this overlay.
     *
     * @param eventType Pick one of the options in {@code OnEventOverlayBinding.Type}
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        _eventSignal.dispatch(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() { return _gestureListener; }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Final step of {@link #switchToState(MultiStateOverlay.State)}, called once the new state is ready to display. Starts the animation or shows the new
     * state directly and hides the old one.
     */
    private synchronized void didFinishLoadNewState(MultiStateOverlay.State newState, MultiStateOverlay.State currentState, boolean shouldAnimate, boolean willDispatchStateChangedSignal) {
        if (!_threadUtils.isMainThread()) {
            DpsLog.e(DpsLogCategory.MSO, "Should not call this on a background thread due to view access" +
                    " For example, we can call setVisibility() but it won't work properly and can cause incorrect states to display." +
                    " Also, calling on a background thread was causing rare deadlocks between the MSO and StateViews accessing each other.");
        }
        // An ENTERVIEW deferred by processEnterView is sent here, once the current state has
        // loaded.
        if (_needsDispatchEnterViewOnLoad) {
            _needsDispatchEnterViewOnLoad = false;
            dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
        }
        synchronized (_animationLock) {
            if (_currentState == null) {
                //this happens when the MSO is set to hidden until triggered
                return;
            }

            if (_currentState.equals(newState)) {
                dispatchStateChangeForBindings(newState);
                if (shouldAnimate) {
                    startAnimations(newState, currentState, _overlay.stateTransitionDuration);
                } else {
                    if (_animator != null) {
                        _animator.cancel();
                    }

                    StateView newView = _stateViewsById.get(newState.id);
                    if (newView != null) {
                        newView.getLifecycleDelegate().removeVisibilityBlocker(this);
                        bringChildToFront(newView.getView());
                        // Layout is requested through the UI thread so the view just brought to
                        // front is laid out again.
                        _threadUtils.postOnUiThread(_requestLayoutRunnable, 0, true);
                    }
                    // The old view is hidden only when it differs from the current state.
                    if (currentState != null && !currentState.equals(_currentState)) {
                        StateView currentView = _stateViewsById.get(currentState.id);
                        if (currentView != null) {
                            currentView.getLifecycleDelegate().addVisibilityBlocker(this);
                        }
                    }
                    // Without an animation, the state kept loaded for the transition can be placed
                    // right away.
                    processAnySkippedStates();
                    if (willDispatchStateChangedSignal) {
                        _stateChangedSignal.dispatch(newView);
                    }
                }
            } else {
                // Another switch happened while this state was loading. Both views are hidden, and
                // the newer switch shows its own state when it finishes.
                StateView newView = _stateViewsById.get(newState.id);
                if (newView != null) {
                    newView.getLifecycleDelegate().addVisibilityBlocker(this);
                }
                if (!_currentState.equals(currentState)) {
                    StateView currentView = _stateViewsById.get(currentState.id);
                    if (currentView != null) {
                        currentView.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }
        }
    }

    /**
     * Transitions {@link #_currentState} to the {@link MultiStateOverlay.State} requested by the caller, loads the states around it and, once the new
     * {@link StateView} is ready, finishes the change in {@link #didFinishLoadNewState(MultiStateOverlay.State, MultiStateOverlay.State, boolean, boolean)}.
     *
     * If a {@link SlideshowAnimator} is still running when a new state is requested, it will be canceled before the new one is started.
     */
    private synchronized void switchToState(final MultiStateOverlay.State newState, boolean dispatchBindings, boolean animate) {
        final MultiStateOverlay.State currentState;

        synchronized (_animationLock) {
            boolean stateHasNotChanged = _currentState == null && newState == null || _currentState != null && _currentState.equals(newState);
            if (stateHasNotChanged) {
                return; //bail out early if the requested state is already the current state
            }

            StateView newView = newState != null ? _stateViewsById.get(newState.id) : null;
            currentState = _currentState;
            StateView currentView = currentState != null ? _stateViewsById.get(currentState.id) : null;

            if (currentView != null && currentView.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.NONE) {
                //in this case, we skip this state and it is expected that the caller will just trigger another state change
                //in the near future and let the state change chain continue
                DpsLog.d(DpsLogCategory.MSO, "!!! Skipping switch of state to %s because old state is not ready", newState);
                return;
            }

            int currentIndex = _index;
            // _currentState and _index must be set before loadStates. loadStates centres the
            // windows on _index and keeps currentIndex loaded as the state being left.
            _currentState = newState;
            _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;

            // The loaded window follows this overlay's own lifecycle state. Anything other than
            // IN_VIEW, NEAR or FAR uses the outside window.
            switch (_lifecycleDelegate.getLifecycleState()) {
                case IN_VIEW:
                    loadStates(_index, Window.IN_VIEW, currentIndex);
                    break;
                case NEAR:
                    loadStates(_index, Window.NEAR, currentIndex);
                    break;
                case FAR:
                    loadStates(_index, Window.FAR, currentIndex);
                    break;
                default:
                    loadStates(_index, Window.OUTSIDE, currentIndex);
            }

            if (newView != null) {
                final ContentLifecycleDelegate requestedLifecycleDelegate = newView.getLifecycleDelegate();
                // The handler is registered under the delegate's lock before the ready state is
                // checked, so readiness reached in between is not missed.
                synchronized(requestedLifecycleDelegate) {
                    final Signal.Handler<IContent> handler = new Signal.Handler<IContent>() {
                        @Override public void onDispatch(final IContent newView) {
                            // may be called off the UI thread, so continue on the UI thread
                            final Signal.Handler<IContent> thisHandler = this;
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // The handler removes itself only once the state is ready. A
                                    // dispatch with ReadyState.NONE leaves it registered and
                                    // waiting.
                                    if (newView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                                        requestedLifecycleDelegate.removeReadyToDisplayHandler(thisHandler);
                                        MultiStateOverlayView.this.getLifecycleDelegate().setReadyState(IContentLifecycle.ReadyState.FULL);
                                        MultiStateOverlayView.this.didFinishLoadNewState(newState, currentState, animate, true);
                                    }
                                }
                            });
                        }
                    };
                    requestedLifecycleDelegate.addReadyToDisplayHandler(handler);
                    if (requestedLifecycleDelegate.getReadyState() != IContentLifecycle.ReadyState.NONE) {
                        handler.onDispatch(newView);
                    }
                }
            } else {
                // A null newState hides the overlay: the current state is either animated out or
                // blocked at once.
                if (animate) {
                    startAnimations(null, currentState, _overlay.stateTransitionDuration);
                } else {
                    if (_animator != null) {
                        _animator.cancel();
                    }

                    if (currentView != null) {
                        currentView.getLifecycleDelegate().addVisibilityBlocker(this);
                    }

                    if (dispatchBindings) {
                        dispatchStateChangeForBindings(_currentState);
                    }
                }
            }
        }
    }

    /**
     * Transitions to the {@link MultiStateOverlay.State} requested by the caller and animates it when the MSO is {@code LifecycleState.IN_VIEW}.
     *
     * @param newState State to transition to
     */
    private void switchToState(MultiStateOverlay.State newState) {
        // Animates only while this overlay is in view and the transition duration is positive.
        // Otherwise the change is immediate.
        switchToState(newState, true, _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && _overlay.stateTransitionDuration > 0);
    }

    /**
     * Transitions to the first {@link MultiStateOverlay.State} inside the pool of states for this MSO.
     */
    private void switchToFirstState() {
        switchToState(getFirstState());
    }

    /**
     * Transitions to the last {@link MultiStateOverlay.State} inside the pool of states for this MSO.
     */
    private void switchToLastState() {
        switchToState(getLastState());
    }

    /**
     * Utility function for when dealing with indexes and not ids directly.
     *
     * @param index Index of the desired state. Indexes out of range are ignored.
     */
    private void switchToNthState(int index) {
        if (index >= 0 && index < _stateViews.size()) {
            // The StateView name is used as the key into the overlay's states.
            String key = _stateViews.get(index).getName();
            switchToState(_overlay.states.get(key));
        }
    }

    private void storeIntoDataStore(IOverlayDataStore overlayDataStore) {
        Snapshot snapshot = new Snapshot();
        snapshot.currentId = _currentState != null ? _currentState.id : null;
        snapshot.processedEnterView = _processedEnterView;
        overlayDataStore.storeDataForOverlay(getData(), snapshot);
    }

    private void restoreFromDataStore(IOverlayDataStore overlayDataStore) {
        Object data = overlayDataStore.retrieveDataForOverlay(getData());
        if (data instanceof Snapshot) {
            Snapshot snapshot = (Snapshot) data;
            _currentState = snapshot.currentId != null ? _overlay.states.get(snapshot.currentId) : null;
            _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;
            _processedEnterView = snapshot.processedEnterView;
        }
    }

    /**
     * Utility function to replace the current {@link MultiStateOverlay.State} with the default state for this overlay.
     */
    private synchronized void resetToInitialState(boolean resetProcessedEnterView) {
        // The slideshow is stopped first so a pending step cannot move the overlay after the
        // reset. The switch itself is never animated.
        stopPlayingSlideshow();
        // Only the public reset clears the flag so ENTERVIEW can fire again. A reset action keeps
        // it.
        if(resetProcessedEnterView) {
            _processedEnterView = false;
        }
        switchToState(getDefaultStateForInitialization(), true, false);
        for (StateView stateView : _stateViewsById.values()) {
            stateView.resetToInitialState();
        }
    }

    public synchronized void resetToInitialState() {
        resetToInitialState(true);
    }

    public synchronized MultiStateOverlay.State getCurrentState() {
        return _currentState;
    }

    public synchronized void setCurrentState(MultiStateOverlay.State state) {
        switchToState(state);
    }

    public synchronized void setCurrentStateById(String stateId) {
        MultiStateOverlay.State state = _overlay.states.get(stateId);
        if (state != null) {
            switchToState(state);
        }
    }

    /**
     * @param isCircular pass true to allow the MSO to wrap around back to the last state
     */
    public void switchToPreviousState(boolean isCircular) {
        synchronized (_animationLock) {
            // With no current state, both directions start from the first state.
            if (_currentState == null) {
                switchToFirstState();
            } else if (_currentState.equals(getFirstState())) {
                if (isCircular) {
                    switchToLastState();
                }
            } else {
                int index = getCurrentViewIndex();
                if (index > 0) {
                    switchToNthState(index - 1);
                }
            }
        }
    }

    /**
     * @param isCircular pass true to allow the MSO to wrap around back to the first state
     */
    public void switchToNextState(boolean isCircular) {
        synchronized (_animationLock) {
            if (_currentState == null) {
                switchToFirstState();
            } else if (_currentState.equals(getLastState())) {
                // At the last state without wrapping, the overlay stays where it is.
                if (isCircular) {
                    switchToFirstState();
                }
            } else {
                int index = getCurrentViewIndex();
                if (index < 0 || index >= _stateViews.size()) {
                    return;
                }
                switchToNthState(index + 1);
            }
        }
    }

    /**
     * <p>Returns the defaultState of the overlay if it is not empty, otherwise the first non-empty state when a defaultState is set,
     * else the first state.</p>
     */
    MultiStateOverlay.State getDefaultState() {
        if(_overlay.defaultState != null) {
            if(_overlay.defaultState.children.isEmpty()) {
                // if default state is empty, we want to find the first non-empty state
                int defaultStateIndex = Math.max(_states.indexOf(_overlay.defaultState), 0);
                defaultStateIndex = Math.min(defaultStateIndex, _states.size());
                return _states.get(defaultStateIndex);
            }
            return _overlay.defaultState;
        }
        return getFirstState();
    }

    MultiStateOverlay.State getDefaultStateForInitialization() {
        if(_overlay.hiddenUntilTriggered) {
            return null;
        }
        return getDefaultState();
    }

    public synchronized MultiStateOverlay.State getFirstState() {
        // Requires at least one non-empty state. With an empty _stateViews, get(0) throws
        // IndexOutOfBoundsException.
        return _overlay.states.get(_stateViews.get(0).getName());
    }

    public synchronized MultiStateOverlay.State getLastState() {
        // Same requirement as getFirstState. With no states, the index is -1 and get throws.
        return _overlay.states.get(_stateViews.get(_stateViews.size() - 1).getName());
    }

    /**
     * Gets the {@link StateView} of the current state, or null if there is no current state.
     */
    private synchronized StateView getCurrentStateView() {
        if (_currentState != null) {
            return _stateViewsById.get(_currentState.id);
        }
        return null;
    }

    /**
     * Gets the view of the current state, or null if there is no current state.
     */
    public View getCurrentView() {
        return getCurrentStateView();
    }

    /**
     * Gets the index of the current state, or -1 if there is no current state.
     */
    public int getCurrentViewIndex() {
        return _index;
    }

    /**
     * Gets how many states have been created for this overlay
     *
     * @return the number of {@link StateView}s
     */
    public int getStateCount() {
        return _stateViews != null ? _stateViews.size() : 0;
    }

    @Override
    public void setScalingFactor(float anchor, float scale, Rect viewport, boolean force) {
        float scalingFactor = scale;
        synchronized(this) {
            // Unchanged factors are skipped unless forced, and non-positive factors are always
            // ignored.
            if(!force && scalingFactor == _currentScalingFactor) return;
            if(scalingFactor <= 0) return;
            // Stored so that StateViews added later get the same factor in addView.
            _anchorScalingFactor = anchor;
            _currentScalingFactor = scalingFactor;
            _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
            UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
            if(_stateViewsById != null) {
                for(StateView stateView: _stateViewsById.values()) {
                    stateView.setScalingFactor(anchor, scalingFactor, _viewportRect, force);
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        synchronized(this) {
            _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
            UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewport, _viewportRect);
            if(_stateViewsById != null) {
                for(StateView stateView: _stateViewsById.values()) {
                    stateView.setViewportWhenScaled(_viewportRect, force);
                }
            }
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Each child gets the current scaling before it is attached.
        if (child instanceof IScalableContent) {
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _currentScalingFactor, _viewportRect, true);
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each state may be at most the overlay's size.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // All states are stacked over the full bounds. Which one is on top is decided by
                // bringChildToFront.
                child.layout(0, 0, width, height);
            }
        }
    }

    void loadHelper() {
        StateView state = getCurrentStateView();
        if (state == null) {
            return;
        }
        final ContentLifecycleDelegate lifecycleDelegate = state.getLifecycleDelegate();
        synchronized(lifecycleDelegate) {
            final Signal.Handler<IContent> handler = new Signal.Handler<IContent>() {
                @Override public void onDispatch(final IContent content) {
                    // may be called off the UI thread, so continue on the UI thread
                    final Signal.Handler<IContent> thisHandler = this;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                                lifecycleDelegate.removeReadyToDisplayHandler(thisHandler);
                                MultiStateOverlayView.this.getLifecycleDelegate().setReadyState(IContentLifecycle.ReadyState.FULL);
                                // Reads _currentState when the state becomes ready, not when the
                                // handler was registered. Passing it as the new state takes the
                                // non-animated path that shows it, without a state-changed signal.
                                MultiStateOverlayView.this.didFinishLoadNewState(_currentState, null, false, false);
                            }
                        }
                    });
                }
            };
            lifecycleDelegate.addReadyToDisplayHandler(handler);
            if (lifecycleDelegate.getReadyState() != IContentLifecycle.ReadyState.NONE) {
                handler.onDispatch(state);
            }
        }
    }

    @Override
    public boolean setLayerType(int layerType) {
        // True when at least one state view reported a change.
        boolean allChanged = false;
        for(IContent stateView: _stateViews) {
            boolean layerTypeChanged = stateView.setLayerType(layerType);
            if(layerTypeChanged) {
                allChanged = true;
            }
        }
        return allChanged;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState perspective) {
        Window window;
        switch (perspective) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
                window = Window.OUTSIDE;
                break;
            default:
                throw new IllegalArgumentException("Unhandled state: " + perspective);
        }

        // Mirrors the windows of loadStates, but without a kept previous state. With
        // Window.IN_VIEW, 3 states and _index 0, state 0 counts at IN_VIEW, and states 1 and 2 are
        // both at distance 1 and count at FAR.
        int memoryUsage = 0;
        int inViewOffset = window.inView;
        int nearOffset = inViewOffset + window.near;
        int farOffset = nearOffset + window.far;
        int outsideOffset = farOffset + window.outside;

        Set<StateView> lastLoadedStates = new HashSet<StateView>();
        int indexToLoad = _index;
        if (indexToLoad != -1) {
            DpsIterator<StateView> viewTraverser = new DpsIterator<StateView>(_stateViews, indexToLoad,
                    DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);

            // Stop as soon as the traversal wraps around to an already counted state
            while (viewTraverser.hasNext()) {
                int i = viewTraverser.getIndexOfNextItem();
                int indexDelta = Math.abs(_index - i);
                indexDelta = Math.min(indexDelta, (_stateViews.size() - indexDelta));

                StateView bestView = viewTraverser.next();
                if (lastLoadedStates.contains(bestView)) {
                    break;//we have already traversed this array once
                }
                if (inViewOffset > 0 && indexDelta < inViewOffset) {
                    lastLoadedStates.add(bestView);
                    memoryUsage += bestView.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                } else if (window.near > 0 && indexDelta < nearOffset) {
                    lastLoadedStates.add(bestView);
                    memoryUsage += bestView.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                } else if (window.far > 0 && indexDelta < farOffset) {
                    lastLoadedStates.add(bestView);
                    memoryUsage += bestView.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                } else if (window.outside > 0 && indexDelta < outsideOffset) {
                    lastLoadedStates.add(bestView);
                    memoryUsage += bestView.getMemoryEstimate(IContentLifecycle.LifecycleState.OUTSIDE);
                } else {
                    break;
                }
            }
        }

        return memoryUsage;
    }

    /**
     * Executes an {@link OverlayAction} targeting this overlay and calls {@link IOverlayActionTarget.ExecutionDelegate#done()} when the action is handled.
     *
     * @param action
     * @param delegate
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringType) {
        if (action instanceof NextStateOverlayAction) {
            // Manual state changes stop any running slideshow and its pending autoplay first.
            this.stopPlayingSlideshow();
            final boolean isCircular = !((NextStateOverlayAction) action).stopAtEnd;
            if (((NextStateOverlayAction) action).isForwardDirection) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        switchToNextState(isCircular);
                    }
                });
            } else {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        switchToPreviousState(isCircular);
                    }
                });
            }
            // The delegate is marked done as soon as the switch is posted, before the state has
            // actually changed.
            delegate.done();
        } else if (action instanceof ChangeStateOverlayAction) {
            this.stopPlayingSlideshow();
            final String stateId = ((ChangeStateOverlayAction) action).state;
            final MultiStateOverlay.State state = this._overlay.states.get(stateId);
            if (state != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        switchToState(state);
                    }
                });
            } else {
                // An unknown state id is logged and the action still completes.
                DpsLog.w(DpsLogCategory.OVERLAYS, "Could not find state: %s, for MultiStateOverlay: %s", stateId, this);
            }
            delegate.done();
        } else if (action instanceof StopOverlayAction) {
            this.stopPlayingSlideshow();
            delegate.done();
        } else if (action instanceof PlaySlideshowOverlayAction) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Only the play action hands its delegate on. The slideshow marks it done
                    // later.
                    executePlayAction((PlaySlideshowOverlayAction) action, delegate, triggeringType);
                }
            });
        } else if (action instanceof ResetOverlayAction) {
            this.stopPlayingSlideshow();
            _threadUtils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    resetToInitialState(false);
                }
            });
            delegate.done();
        } else {
            delegate.done();
        }
    }

    private void dispatchStateChangeForBindings(MultiStateOverlay.State newState) {
        IBindableOverlayView.PropertyChange propertyChange = new IBindableOverlayView.PropertyChange();
        propertyChange.name = "state";
        propertyChange.value = newState != null ? newState.id : null;
        _propertyChangeSignal.dispatch(propertyChange);
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean match) {}

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        if (_stateViewsById != null) {
            for (StateView content : _stateViewsById.values()) {
                content.registerChildrenForBinding(service);
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView content : _stateViewsById.values()) {
            content.unregisterChildrenForBinding(service);
        }
    }

    /**
     * Starts a {@link PlaySlideshowTask} for the given action. If an equal task is already set, a toggle action pauses or resumes it; otherwise the
     * current slideshow is stopped and the new task is played.
     *
     * @param slideshowOverlayAction Specific {@link PlaySlideshowOverlayAction} that should be acted upon.
     * @param delegate               Associated {@link IOverlayActionTarget.ExecutionDelegate} for the task to be executed.
     */
    synchronized void executePlayAction(PlaySlideshowOverlayAction slideshowOverlayAction, ExecutionDelegate delegate,
                                        OnEventOverlayBinding.Type triggeringEventType) {
        // A loop count of 0 completes at once. PlaySlideshowTask.run throws on that count.
        if (slideshowOverlayAction.loopCount == 0) {
            delegate.done();
            return;
        }

        PlaySlideshowTask playTask = _playSlideshowTaskFactory.create(this, slideshowOverlayAction, _threadUtils);
        // equals compares delay, stopAtEnd, reverseDirection and toggle only. An action that
        // differs just in loop count therefore continues the running task.
        boolean switchingTasks = _playSlideshowTask == null || !_playSlideshowTask.equals(playTask);
        // With an equal task, a non-toggle action leaves it as it is.
        if (!switchingTasks) {
            if (slideshowOverlayAction.toggle) {
                if (_playSlideshowTask.isPlaying()) {
                    _playSlideshowTask.pause();
                    delegate.done();
                } else {
                    _playSlideshowTask.play(delegate);
                }
            }
        } else {
            stopPlayingSlideshow();

            _playSlideshowTask = playTask;
            _playSlideshowTask.play(delegate);
        }
    }

    int getFinalIndexForSlideshowPlay(boolean stopAtEnd, boolean reverseDirection) {
        int finalIndex;
        if (stopAtEnd) {
            if (reverseDirection) {
                finalIndex = 0;
            } else {
                finalIndex = _stateViews.size() - 1;
            }
        } else {
            // A looping slideshow counts a loop each time it returns to the state it started from,
            // or to the default state when none is current.
            finalIndex = (_currentState != null) ? getCurrentViewIndex() : _stateViews.indexOf(_stateViewsById.get(getDefaultState().id));
        }
        return finalIndex;
    }

    /**
     * Cancels any enter-view triggered tasks for this overlay that may be waiting to execute.
     */
    private void cancelPendingAutoplayTasks() {
        if (_bindingService != null) {
            Article article = (Article) _contentContext.getDynamicContent();
            // ENTERVIEW tasks are canceled so an autoplay queued by entering view does not restart
            // the slideshow after it was stopped. The dynamic content must be an Article for this
            // cast.
            _bindingService.cancelEventTasksForOverlay(article, OnEventOverlayBinding.Type.ENTERVIEW, _overlay.id);
        }
    }

    private synchronized void stopPlayingSlideshow() {
        if (_playSlideshowTask != null) {
            _playSlideshowTask.pause();
            _playSlideshowTask = null;
        }
        cancelPendingAutoplayTasks();
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    SlideshowAnimator getAnimator() {
        return _animator;
    }

    Signal<StateView> getStateChangedSignal() {
        return _stateChangedSignal;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Extends {@link OverlayLifecycleDelegate} to pass lifecycle changes of this {@link MultiStateOverlay} on to the {@link StateView}s
     * controlled by this MSO.
     */
    private final class MsoLifecycleDelegate extends OverlayLifecycleDelegate {
        private final IOverlayDataStore store;

        public MsoLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, IOverlayDataStore store,
                                    SignalFactory signalService) {
            super(content, bindingService, signalService);
            this.store = store;
        }

        @Override
        public void onNear(int indexOverride, WindowLocation location) {
            super.onNear(indexOverride, location);
            // Leaving view pauses the slideshow and reloads the windows centred on _index, with no
            // kept previous state.
            if (_playSlideshowTask != null) {
                _playSlideshowTask.pause();
            }
            loadStates(_index, Window.NEAR, -1);
        }

        @Override
        public void onInView() {
            super.onInView();
            loadStates(_index, Window.IN_VIEW, -1);
            // Bindings get the current state id each time the overlay comes into view.
            dispatchStateChangeForBindings(_currentState);
            processEnterView();
        }

        @Override
        public void onFar(int indexOverride, WindowLocation location) {
            super.onFar(indexOverride, location);
            if (_playSlideshowTask != null) {
                _playSlideshowTask.pause();
            }
            loadStates(_index, Window.FAR, -1);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            if (_playSlideshowTask != null) {
                _playSlideshowTask.pause();
            }
            loadStates(_index, Window.OUTSIDE, -1);
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            // The current state id and ENTERVIEW flag are saved so a new view for this overlay can
            // restore them.
            storeIntoDataStore(store);

            if(_playSlideshowTask != null) {
                _playSlideshowTask.pause();
            }
            for(StateView view : _stateViews) {
                view.getLifecycleDelegate().onExitFar();
            }
        }

        @Override
        public void onFocus() {
            super.onFocus();
            StateView currentView = getCurrentStateView();
            if (currentView != null) {
                currentView.getLifecycleDelegate().onFocus();
            }
        }

        @Override
        public void onUnfocus() {
            super.onUnfocus();
            // Losing focus resets to the default state and re-arms ENTERVIEW.
            resetToInitialState();
            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().onUnfocus();
            }
        }

        @Override
        public boolean removeVisibilityBlocker(Object blocker) {
            // Blockers are mirrored on every state view. Only a change in this overlay's own
            // blockers can trigger ENTERVIEW.
            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().removeVisibilityBlocker(blocker);
            }
            if (super.removeVisibilityBlocker(blocker)) {
                processEnterView();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean addVisibilityBlocker(Object blocker) {
            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }
            return super.addVisibilityBlocker(blocker);
        }

        private void processEnterView() {
            // ENTERVIEW fires only once until it is reset, and only while in view with no
            // blockers.
            if (!_processedEnterView && _state == IContentLifecycle.LifecycleState.IN_VIEW && _visibilityBlockers.isEmpty()) {
                _processedEnterView = true;
                StateView currentView = getCurrentStateView();
                // If the current state is not fully ready, the event is sent later from
                // didFinishLoadNewState.
                if (currentView != null && currentView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    // dispatch when MSO has finished loading its current state
                    _needsDispatchEnterViewOnLoad = true;
                } else {
                    // dispatch immediately
                    _needsDispatchEnterViewOnLoad = false;
                    MultiStateOverlayView.this.dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }
        }

    }

    /**
     * Sizes of the lifecycle windows used to decide which states are loaded for each lifecycle state of the MSO.
     */
    private enum Window {
        /**
         * Each row gives how many distance steps from the current state get each lifecycle call.
         * NEAR (0, 1, 1, 0) makes the current state near with offset 0 and its neighbours far with
         * offset 0. OUTSIDE (0, 0, 0, 2) moves the current state and its neighbours outside.
         */
        IN_VIEW(1, 0, 1, 0), NEAR(0, 1, 1, 0), FAR(0, 0, 1, 1), OUTSIDE(0, 0, 0, 2);
        public final int inView, near, far, outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }

    /**
     * Saved per overlay by onExitFar and read back by restoreFromDataStore.
     */
    private static final class Snapshot {
        String currentId;
        boolean processedEnterView;
    }

    /**
     * Steps an MSO through its states with a delay between each change, until the loop count is used up.
     */
    static class PlaySlideshowTask implements Runnable {
        private final ThreadUtils _threadUtils;
        private MultiStateOverlayView _view;
        private int _finalIndex;
        private int _loopCount;
        private final int _loopCountFromAction;
        private final int _delayInMs;
        private final boolean _reverseDirection;
        private final boolean _stopAtEnd;
        private final boolean _toggle;
        private boolean _isFirstSlideChange, _playing;
        /**
         * Execution delegate of the running action, canceled when the task is paused
         */
        private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
        private Signal.Handler<StateView> _onSlideChangedHandler = new Signal.Handler<StateView>() {
            @Override
            public void onDispatch(StateView newView) {
                // Example: 3 states, current index 0, forward looping with loopCount 2, so the
                // final index is 0. The changes to 1, 2 and 0 leave 1 loop, and the next 1, 2 and
                // 0 reach 0 and stop.
                if (_loopCount > 0 && _view.getCurrentViewIndex() == _finalIndex && !_isFirstSlideChange) {
                    _loopCount--;
                    if (_loopCount == 0) {
                        // Cleared before stopPlayingSlideshow so the pause inside it does not
                        // cancel a delegate already marked done.
                        if (_currentExecutionDelegate != null) {
                            _currentExecutionDelegate.done();
                            _currentExecutionDelegate = null;
                        }
                        _view.stopPlayingSlideshow();
                        return;
                    }
                }
                _isFirstSlideChange = false;
                // Each finished change schedules the next step, so the delay counts from the end
                // of the previous transition.
                _threadUtils.postOnUiThread(PlaySlideshowTask.this, _delayInMs, false);
            }
        };

        public PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction slideshowOverlayAction, ThreadUtils threadUtils) {
            _view = view;
            _threadUtils = threadUtils;
            int finalIndex = view.getFinalIndexForSlideshowPlay(slideshowOverlayAction.stopAtEnd, slideshowOverlayAction.reverseDirection);
            _finalIndex = finalIndex;
            int loopCount = slideshowOverlayAction.loopCount;
            _loopCountFromAction = loopCount;
            _loopCount = loopCount;
            _delayInMs = slideshowOverlayAction.delayInMs;
            _stopAtEnd = slideshowOverlayAction.stopAtEnd;
            _reverseDirection = slideshowOverlayAction.reverseDirection;
            _toggle = slideshowOverlayAction.toggle;
            _playing = false;
            _isFirstSlideChange = false;
        }

        /**
         * @return {@code true} if the slideshow is currently playing
         */
        boolean isPlaying() {
            return _playing;
        }

        /**
         * Starts or resumes the slideshow. When the loop count is used up, the loop count is reset and the delegate is marked as done.
         */
        void play(IOverlayActionTarget.ExecutionDelegate delegate) {
            if (isPlaying()) {
                return;
            }
            // An exhausted task resets its count so the next play starts a full run.
            if (_loopCount == 0) {
                if (delegate != null) {
                    delegate.done();
                }
                _playing = false;
                _loopCount = _loopCountFromAction;
                return;
            }
            // Recomputed because the current state may have changed since the task was created.
            _finalIndex = _view.getFinalIndexForSlideshowPlay(_stopAtEnd, _reverseDirection);
            if (_finalIndex == _view.getCurrentViewIndex() && _stopAtEnd) {
                // no state transition will ever happen, mark execution delegate as done
                if (delegate != null) {
                    delegate.done();
                }
                return;
            }
            _currentExecutionDelegate = delegate;
            _view.getStateChangedSignal().add(_onSlideChangedHandler);
            _playing = true;
            if (_view.getCurrentState() == null) {
                // the MSO does not have an active state, so switch to the default state first
                _isFirstSlideChange = true; // the first state change does not count towards the loop
                _view.switchToState(_view.getDefaultState());
            } else {
                _isFirstSlideChange = false;
                _threadUtils.postOnUiThread(this, _delayInMs, false);
            }
        }

        /**
         * Stops the slideshow and cancels any pending state change.
         */
        void pause() {
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }
            _playing = false;
            // cancel the current animation if there is one
            final SlideshowAnimator animator = _view.getAnimator();
            if (animator != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        animator.cancel();
                    }
                });
            }
            // Removes both the pending step and the handler, so no later state change restarts the
            // chain. _loopCount is kept, so play resumes the count.
            _threadUtils.removeUiThreadRunnable(this);
            _view.getStateChangedSignal().remove(_onSlideChangedHandler);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof PlaySlideshowTask) {
                PlaySlideshowTask playSlideshowTask = (PlaySlideshowTask) o;
                return !(_delayInMs != playSlideshowTask._delayInMs || _stopAtEnd != playSlideshowTask._stopAtEnd
                        || _reverseDirection != playSlideshowTask._reverseDirection || _toggle != playSlideshowTask._toggle);
            }
            return false;
        }

        /*
         * Moves the MSO one state forward or backward; may be called multiple times.
         */
        @Override
        public void run() {
            if (_loopCount == 0) {
                throw new InvalidParameterException("Cannot run a slideshow with a loop count of 0.");
            }
            if (_reverseDirection) {
                // Always switches with wrapping. When to stop is decided by the loop count in the
                // state-changed handler.
                _view.switchToPreviousState(true);
            } else {
                _view.switchToNextState(true);
            }
        }
    }

    /**
     * A factory creating {@link PlaySlideshowTask} instances.
     */
    static class PlaySlideshowTaskFactory {

        /**
         * Creates a {@link PlaySlideshowTask} given a specific {@link MultiStateOverlayView} and an associated {@link PlaySlideshowOverlayAction}.
         *
         * @param overlayView
         * @param slideshowOverlayAction
         * @param threadUtils
         * @return A new {@link PlaySlideshowTask}.
         */
        public PlaySlideshowTask create(MultiStateOverlayView overlayView, PlaySlideshowOverlayAction slideshowOverlayAction, ThreadUtils threadUtils) {
            return new PlaySlideshowTask(overlayView, slideshowOverlayAction, threadUtils);
        }
    }
}
