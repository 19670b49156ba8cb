package com.adobe.dps.viewer.content.overlays.binding;

import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.BaseOverlayAction;
import com.adobe.dps.viewer.articlemodel.BindableOverlay;
import com.adobe.dps.viewer.articlemodel.IOverlayBinding;
import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Keeps overlay views of the current collection item keyed by "overlayId@articleId", wires their
 * match and on-event bindings to each other, and runs the resulting actions through a task
 * scheduler that is paused while the fragment is stopped.
 */
public class OverlayBindingActionService {
    /*
     * Hash map to associate overlay views with overlay IDs
	 */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();

    /**
     * Keyed by a target overlay that is not registered yet; holds the views whose bindings name
     * it. The entry is drained and retried once that target registers.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();

    /**
     * Both handler maps are keyed by the overlay whose signal the handler is attached to, so
     * unregistering that overlay drops its handlers.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

    // prevents tasks from being scheduled when the fragment is in the background
    private boolean _isFragmentInForeground = true;

    private CollectionContext _context = null;
    private final CollectionFragment _fragment;

    // a handler to detect when the fragment is stopped
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            // don't pause events on the task scheduler if we're moving between configurations
            if (_fragment.getActivity().isChangingConfigurations()) return;

            // The flag and cancelAll change under the same lock that scheduleAction holds while it
            // checks the flag. Without it, a task could be scheduled after cancelAll but before
            // the flag turns false.
            synchronized (_taskScheduler) {
                // pause the task scheduler and get rid of scheduled tasks
                _isFragmentInForeground = false;
                _taskScheduler.cancelAll();
            }
        }
    };
    // a handler to detect when the fragment is starting
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            // don't unpause events on the task scheduler if we're moving between configurations
            if (_fragment.getActivity().isChangingConfigurations()) return;

            synchronized (_taskScheduler) {
                // allow scheduling again
                _isFragmentInForeground = true;
            }
        }
    };
    // a handler to detect when the fragment is destroyed
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            // don't reset the service if we're moving between configurations
            if (_fragment.getActivity().isChangingConfigurations()) return;
            // Destruction outside a configuration change drops every registration and pending
            // task.
            reset();
        }
    };
    // handler to detect when the position of the collection changes
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> signal) {
            if ("scrollPosition"
                    .equals(signal.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) signal
                        .getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition) signal
                        .getNewValue();

                // Either position can be null, for example on the first update. Then nothing
                // resets, and scrolling within the same focused item keeps the bindings.
                if (oldPosition != null && newPosition != null) {
                    if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                        // if the focused item changed, reset all the overlays
                        reset();
                    }
                }
            }
        }
    };

    @Inject
    BindingsFactory _bindingsFactory;

    private final OverlayActionTaskScheduler _taskScheduler;

    public OverlayBindingActionService(Executor delayedExecutor, CollectionFragment fragment) {
        MainApplication application = MainApplication.getApplication();
        application.getApplicationGraph().inject(this);

        // _bindingsFactory is only set by the inject call above, so injection has to run first or
        // this line throws a NullPointerException.
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(delayedExecutor, 10);
        _fragment = fragment;
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Must be called exactly once with a non-null context; a null context or a second call throws.
     * Until then _context is null and is passed as such to created tasks.
     */
    public void postConstruct(CollectionContext context) {
        if (context == null || _context != null)
            throw new IllegalStateException();

        _context = context;
        // listen for position changed events to know when to reset the overlay binding rules
        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Only IOverlayView instances are kept, and the first registration for a key wins. Later
     * registrations of the same overlay and article are ignored.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        if (view instanceof IOverlayView) {
            // only register overlays we haven't already registered
            OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
            if (!_overlays.containsKey(hashKey)) {
                IOverlayView overlayView = (IOverlayView) view;

                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Registering overlay %s with binding service...", overlay.id);

                // The view must be in the map before hookupListeners runs. Pending views retried
                // there look this overlay up by id, and a miss would put them straight back into
                // the pending set.
                _overlays.put(hashKey, overlayView);

                // A null target processes every binding of this overlay, then resolves views that
                // were waiting for this id.
                hookupListeners(article, overlayView, null);

                // recursively handle children, if appropriate
                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS,
                    "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
        // An unknown key yields null; removeListeners and the check below both treat null as a
        // no-op.
        IOverlayView overlayView = _overlays.remove(hashKey);
        removeListeners(overlayView);
        _eventHandlers.remove(hashKey);
        _changeHandlers.remove(hashKey);

        if (overlayView != null && overlayView instanceof IBindableOverlayView) {
            ((IBindableOverlayView) overlayView).unregisterChildrenForBinding(this);
        }
    }

    /*
     * Tears down all overlay registrations.
     */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Tasks are cancelled first so that no queued action runs against views being torn down.
        _taskScheduler.cancelAll();
        for (IOverlayView view : _overlays.values()) {
            // Signals are emptied before the map is cleared, because the views cannot be reached
            // afterwards.
            removeListeners(view);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /*
      * Attempts to retrieve a registered overlay and associated view.
      **/
    public synchronized View getOverlayById(Article article, String overlayId) {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
        IOverlayView overlayView = _overlays.get(hashKey);
        if (overlayView instanceof View) {
            return (View) overlayView;
        }
        return null;
    }

    /**
     * Removes any pending actions scheduled for this overlay ID and event type
     *
     * @param overlayId ID of the overlay
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
        // The id must be built with makeId, the same way scheduleAction builds it, or nothing
        // matches.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), type);
    }

    /*
     * Attempts to schedule a given action.
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView targetView, Article article, Overlay overlay,
                                OnEventOverlayBinding.Type type) {
        synchronized (_taskScheduler) {
            if (!_isFragmentInForeground) {
                // if the fragment is in the background, don't schedule events
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
                return;
            }

            // create a task for the action to be scheduled
            String overlayId = overlay.id;
            // A null task means nothing is scheduled, and any earlier task for this overlay stays
            // queued.
            Runnable actionRunnable = OverlayActionTasks.createTaskForAction(_context, action, targetView, overlayId, type);
            if (actionRunnable != null) {
                String id = makeId(article, overlayId);

                //remove tasks created from the same overlay, if any
                _taskScheduler.cancelTasksById(id);
                _taskScheduler.schedule(actionRunnable, id, type);
            }
        }
    }

    private void removeListeners(IOverlayView overlayView) {
        if (overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
            // Clears every handler on both signals, not just one binding's handlers. Views that
            // are not bindable, or null, are left as they are.
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }

    private void registerEventHandler(Article article, String overlayId, Signal.Handler<IBindableOverlayView.Event> handler) {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlerList = _eventHandlers.get(hashKey);
        if (handlerList == null) {
            handlerList = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(hashKey, handlerList);
        }
        handlerList.add(handler);
    }

    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlerList = _changeHandlers.get(hashKey);
        if (handlerList == null) {
            handlerList = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(hashKey, handlerList);
        }
        handlerList.add(handler);
    }

    private void addPendingHookup(Article article, String overlayId, IOverlayView view) {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
        Set<IOverlayView> pendingSet = _pendingHookups.get(hashKey);
        if (pendingSet == null) {
            pendingSet = new HashSet<IOverlayView>();
            _pendingHookups.put(hashKey, pendingSet);
        }
        // A set, so a view that names the same missing target in several bindings is retried only
        // once for it.
        pendingSet.add(view);
    }

    // wire up event observers for the overlay
    private void hookupListeners(final Article article, final IOverlayView view, String targetOverlayId) {
        Overlay overlay = view.getData();
        String viewId = overlay.id;

        // handle events specified in the `bindings` member
        if (overlay instanceof BindableOverlay) {
            List<IOverlayBinding> bindings = ((BindableOverlay) overlay).bindings;

            if (bindings != null) {
                for (IOverlayBinding binding : bindings) {
                    processBinding(article, binding, view, targetOverlayId);
                }
            }
        }

        // handle any other listeners wanting to listen for this view
        OverlayHashKey key = new OverlayHashKey(article, viewId);
        Set<IOverlayView> pending = _pendingHookups.remove(key);
        if (pending != null) {
            // some other overlays now have an available target; hook them up
            for (IOverlayView pendingView : pending) {
                // The pending set was removed before this loop, and this overlay is already
                // registered. So the retry finds its target and cannot re-add itself to the same
                // entry.
                hookupListeners(article, pendingView, viewId);
            }
        }
    }

    private void processBinding(final Article article, IOverlayBinding binding, final IOverlayView view, String targetOverlayId) {
        if (binding instanceof MatchOverlayBinding) {
            // this rule says to match an attribute of another overlay

            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;

            // With a non-null targetOverlayId only the bindings naming that target run.
            // Self-targeted bindings, already wired at registration, are not added a second time.
            if (targetOverlayId == null // binding must be for this view 
                    || targetOverlayId.equals(matchBinding.target)) // OR specific target matches
            {
                // the target of this binding rule is ourselves, if no target is explicitly specified
                String targetId = matchBinding.target;
                // A null target means the binding watches this same view.
                final IOverlayView targetView = (targetId != null) ?
                        _overlays.get(new OverlayHashKey(article, targetId)) : view;

                if (targetView != null) {
                    if (targetView instanceof IBindableOverlayView
                            && view instanceof IBindableOverlayView) {
                        // get a handle to the bindable target and ourselves
                        final IBindableOverlayView bindableTargetView = (IBindableOverlayView) targetView;
                        final IBindableOverlayView bindableView = (IBindableOverlayView) view;

                        // create and register the change handler responsible for seeing if we should invoke
                        // handleMatch() on ourselves
                        Signal.Handler<IBindableOverlayView.PropertyChange> tempChangeHandler;
                        tempChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange signal) {
                                // the attribute changed on a target to which we're listening; handle it!
                                if (matchBinding.attributeToMatch.equals(signal.name)) {
                                    // A match passes true to handleMatch, and any other value of
                                    // the watched attribute passes false so the action is undone.
                                    // A null signal value counts as no match.
                                    if (matchBinding.valueToMatch != null) {
                                        // invoke handleMatch(), either knowing we should perform the ultimate action,
                                        // or knowing that we should undo the action, based on whether the match
                                        // was successful
                                        bindableView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(signal.value));
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS,
                                                "Null match binding value to match");
                                    }
                                }
                            }

                            ;
                        };
                        // register the change handler for mapped disposal when needed
                        registerChangeHandler(article, targetView.getData(), tempChangeHandler);
                        // and hookup the handler to the property change signal on the target
                        bindableTargetView.getPropertyChangeSignal().add(tempChangeHandler);
                    }
                } else {
                    // no target; record the fact that we are pending hookup to this ID
                    addPendingHookup(article, matchBinding.target, view);
                }
            }
        } else if (binding instanceof OnEventOverlayBinding) {
            // this rule says to respond to an event raised on a (potentially different) overlay
            // and apply an action somewhere, also potentially on a different overlay
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;

            if (targetOverlayId == null // binding must be for this view 
                    || targetOverlayId.equals(eventBinding.target)) // OR specific target matches
            {
                String targetId = eventBinding.target;
                IOverlayView targetView = (targetId != null) ?
                        _overlays.get(new OverlayHashKey(article, targetId)) : view;

                if (targetView != null) {
                    // The target's events drive the action, and the binding owner (view) is the
                    // view the action is applied to.
                    addEventHandler(article, targetView, view, eventBinding);
                } else {
                    addPendingHookup(article, eventBinding.target, view);
                }
            }
        }
    }

    // wire up an observer for the given view, using the specified binding rule
    private void addEventHandler(final Article article, 
                                 final IOverlayView view,
                                 final IOverlayView bindingOwner, 
                                 final OnEventOverlayBinding eventBinding) 
    {
        // A target that is not bindable cannot raise events, so the binding is silently not wired.
        if (view instanceof IBindableOverlayView) {
            final IBindableOverlayView bindableView = (IBindableOverlayView) view;
            final Signal.Handler<IBindableOverlayView.Event> handler;

            handler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event signal) {
                    // schedule the action when the event type matches the binding
                    Overlay overlay = bindingOwner.getData();
                    // The handler receives every event of the target and keeps only the bound
                    // type.
                    if (eventBinding.type == signal.type) {
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, signal.type);
                    }
                }
            };

            // listen for the event
            bindableView.getEventSignal().add(handler);
            // and add the handler to the map
            registerEventHandler(article, view.getData().id, handler);
        }
    }

    /**
     * Simple wrapper to ensure overlay views are registered with unique IDs
     */
    public static class OverlayHashKey {
        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay) {
            this._key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            this._key = makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object otherKey) {
            if (otherKey instanceof OverlayHashKey) {
                return _key.equals(((OverlayHashKey) otherKey)._key);
            }
            return false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    /**
     * Used both for map keys and for scheduler task ids, so cancelling by id lines up with
     * registration.
     */
    final static String makeId(Article article, String overlayId) {
        return overlayId + "@" + article.getId();
    }
}
