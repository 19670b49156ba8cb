/*
 * Tracks where one content element sits relative to the current view and keeps the derived load
 * priority, ready state and visibility in step with it. Each lifecycle callback saves the old
 * state, stores the new state and window location, and then rebuilds the load priority from the
 * content type, the new state and a sub-priority. A move out of IN_VIEW also calls onExitInView.
 * Ready-state changes are broadcast through a signal guarded by its own lock. Visibility is
 * counted through a set of blocker objects: the view is hidden while any blocker is present, and
 * each real hide or show is broadcast as a View visibility constant.
 */
package com.adobe.dps.viewer.content.delegates;

import android.view.View;

import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {
    protected final IContent _content;
    protected IContentLifecycle.LifecycleState _state;
    /**
     * Both the current and the previous state start as OUTSIDE.
     */
    protected IContentLifecycle.LifecycleState _prevState = _state =
    IContentLifecycle.LifecycleState.OUTSIDE;
    protected IContentLifecycle.ReadyState _readyState = IContentLifecycle.ReadyState.NONE;
    /**
     * Guards only the ready state; it is separate from the object monitor used by the synchronized
     * getters.
     */
    private final Object _readyStateLock = new Object();
    protected LoadPriority _loadPriority;
    protected WindowLocation _location = null;
    protected final LoadPriority.ContentType _contentType;
    protected boolean _isFocused = false;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so a handler is added to the signal at most once
     * and is removed only if it was added here.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;
    /**
     * The view stays INVISIBLE while this set is non-empty; the objects act only as keys.
     */
    protected final Set<Object> _visibilityBlockers =
    new HashSet<Object>();


    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType type, SignalFactory signalFactory) {
        _content = content;
        _contentType = type;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        // The old state is saved before it is overwritten, so the check below can tell whether the
        // content has just left IN_VIEW.
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onFar(int pos, final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        // Runs after _state is assigned, because the state is part of the priority.
        updateLoadPriority(pos);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onNear(int pos, final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(pos);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // Content that is in view always gets sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitInView() {
        // do nothing
    }

    @Override
    public void onExitFar() {

        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        // A null priority makes the next updateLoadPriority build a fresh one.
        _loadPriority = null;
        //also release ready to display handlers
        _readyToDisplaySignal.removeAll();
        // The set is cleared together with the signal so the two stay in sync.
        _readyToDisplayHandlers.clear();

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(IContentLifecycle.ReadyState newState) {
        synchronized (_readyStateLock) {
            // Dispatches only on a real change: setting FULL twice notifies once. Handlers run
            // while the lock is held.
            if (_readyState != newState) {
                _readyState = newState;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public IContentLifecycle.ReadyState getReadyState() {
        synchronized (_readyStateLock) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object reason) {
        // A duplicate reason returns false. Example: add A hides the view (true), add B returns
        // false, remove A returns false, remove B shows the view (true).
        if(_visibilityBlockers.add(reason)) {
            if (_visibilityBlockers.size() == 1) {
                setContentVisibility(reason, View.INVISIBLE);
                return true;

            }

        }
        return false;
    }

    @Override
    public boolean removeVisibilityBlocker(Object reason) {
        if(_visibilityBlockers.remove(reason)) {
            if (_visibilityBlockers.isEmpty()) {
                setContentVisibility(reason, View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    protected void setContentVisibility(Object reason, int visibility) {
        _content.getView().setVisibility(visibility);
        // Listeners receive the View constant, for example View.INVISIBLE.
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    protected void updateLoadPriority(int subPriority) {
        // A new object is built only when a field differs. Two onNear(2) calls keep the same
        // instance, while a following onFar(2) builds a new one because the state changed.
        if(_loadPriority == null ||
                _loadPriority.getContentType() != _contentType ||
                _loadPriority.getLifecycleState() != _state ||
                _loadPriority.getSubPriority() != subPriority) {

            _loadPriority = new LoadPriority(_contentType, _state,
                                             subPriority);
        }
    }

}
