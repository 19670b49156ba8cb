/*
 * Extends the overlay lifecycle with web view loading that depends on the auto-start settings.
 * With auto start and a zero delay, content loads when the overlay is near or in view. With a
 * delay, it loads only when onAutoStart is called. Without auto start, an in-view overlay is
 * simply marked FULL ready. Loading work is posted to the UI thread exclusively, as in the HTML
 * asset delegate. Leaving the view hides the soft keyboard, and going outside or exiting far
 * unloads or releases the content and resets auto start.
 */
package com.adobe.dps.viewer.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.overlays.OverlayLifecycleDelegate;
import com.adobe.dps.viewer.content.overlays.web.WebOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {

    private final WebOverlayView _webOverlayView;
    /**
     * These values are also passed to super; they are kept here for this class's own checks.
     */
    private final int _autoStartDelay;
    private final boolean _shouldAutoStart;
    private final Object _loadContentLock = new Object();
    private final ThreadUtils _threadUtils;

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay,
                                CollectionContext collectionContext, Executor autoStartExecutor, SignalFactory signalFactory,
                                ThreadUtils threadUtils) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, collectionContext, autoStartExecutor, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        // only autostart if allowed
        if (_shouldAutoStart) {
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // The overlay must be in view and focused. Blockers {} and {overlay} allow auto start,
        // while {overlay, other} blocks it.
        if(_state == LifecycleState.IN_VIEW &&
                _isFocused) {

            // the overlay's own blocker does not prevent the auto start
            return _visibilityBlockers.isEmpty() ||
            (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView));
        }
        return false;
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        // Only immediate auto start loads here; every other setup just reports FULL readiness,
        // which signals only if the ready state changed.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            // html overlay content isn't loaded, load now
            if (!_webOverlayView.hasLoadCompleted()) {
                loadContent();
            }
            else {
                // already loaded, dispatch appear
                _webOverlayView.dispatchOnAppear();
            }
        }
        else {
            setReadyState(ReadyState.FULL);
        }

    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        if (_webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int pos, WindowLocation location) {
        // Read before super overwrites _state.
        LifecycleState prevState = _state;

        super.onNear(pos, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        // Only IN_VIEW ranks above NEAR, so this runs when the overlay leaves the view: it hides
        // the keyboard and clears the web view's focus.
        if(prevState.ordinal() > LifecycleState.NEAR.ordinal()){
            InputMethodManager imm = (InputMethodManager)_webOverlayView.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            _webOverlayView.getView().clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0) {
            // html content hasn't loaded, load now.
            if (!_webOverlayView.hasLoadCompleted()) {
                loadContent();
            }
        }
    }

    @Override
    public void onOutside() {
        LifecycleState prevState = _state;

        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        // The content is unloaded only if the overlay was inside the window (FAR, NEAR or
        // IN_VIEW), so a second onOutside in a row posts nothing.
        if (prevState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        // Runs on every move outside, whatever the previous state.
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        resetAutoStart();
        releaseContent();
    }


    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", WebOverlayLifecycleDelegate.class.getSimpleName(), hashCode());

        // Losing focus while visible and loaded counts as disappearing.
        if (_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }

        // if it is inside the window and content views do autostart, we need to reload
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
            _webOverlayView.forceNextReload();
        }
        else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {

        // No appear event is sent if the overlay left the view before loading finished.
        if (_state == LifecycleState.IN_VIEW) {
            _webOverlayView.dispatchOnAppear();
        }
    }

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    private void postExclusively(Runnable runnable) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(runnable, 0L, true);
        }
    }

    private void removeSupercededCallbacks() {
        // The release runnable is not removed, so a release that is already posted still runs
        // after a later load.
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }

}
