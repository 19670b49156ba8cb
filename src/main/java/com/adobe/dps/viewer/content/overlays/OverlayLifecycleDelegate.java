/*
 * Adds auto-start and binding-service registration to an overlay view's content lifecycle. When
 * the overlay is in view, focused and unblocked, a DelayedStarter runs inline or on the executor
 * after an optional wait, and calls onAutoStart, possibly on the executor's thread, if those
 * conditions still hold. The _starter field is shared between lifecycle callbacks and that thread:
 * moving near or far, exiting, a manual start or a fragment stop cancel a pending start, while
 * losing focus discards the starter so focus can start again. Binding-service registration happens
 * on in-view, near and far, and unregistration on exit.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private OverlayBindingActionService _bindingService;
    private boolean _autoStart;
    private int _autoStartDelay;
    private Executor _executor;
    /**
     * Non-null while a start is pending or after one has fired, which stops autoStart from
     * scheduling a second start.
     */
    private DelayedStarter _starter;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        _context = context;
        if (_context != null) {
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void message) {
                    //Don't cancel auto-start if we are just changing configurations
                    if (!_context.getActivity().isChangingConfigurations())
                        cancelAutoStart();
                }
            };
            // Listening only happens when a context is given; the handler is removed again in
            // onExitFar.
            _context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        } else {
            _fragmentPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory) {
        this(content, null, autoStart, autoStartDelay, context, executor, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        // With auto-start off, the null executor and context are never used for starting.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    @Override
    public void onInView() {
        registerWithBindingService();
        super.onInView();
        // Runs after super.onInView because canAutoStart requires the IN_VIEW state.
        autoStart();
    }

    public void manuallyStart() {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",_content.getClass().getSimpleName(),_state);
            return;
        }

        // A manual start only cancels a pending auto-start so it cannot fire as well; nothing is
        // started here.
        cancelAutoStart();
    }

    @Override
    public void onNear(int direction, WindowLocation nearest) {
        registerWithBindingService();
        super.onNear(direction, nearest);
        cancelAutoStart();
    }

    @Override
    public void onFar(int direction, WindowLocation nearest) {
        registerWithBindingService();
        super.onFar(direction, nearest);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        // Teardown order: stop any pending start, leave the binding service, then stop listening
        // for fragment stops.
        unregisterWithBindingService();

        if (_context != null)
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unlike cancelAutoStart, this clears the starter even if it already fired, so the next
        // focus can auto-start again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean wasPresent = super.removeVisibilityBlocker(blocker);
        // Removing the last blocker may satisfy canAutoStart, so a start is attempted here.
        autoStart();
        return wasPresent;
    }

    protected boolean canAutoStart() {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    private void autoStart() {
        if (!_autoStart)    return;
        if (_starter != null) return;
        if (!canAutoStart()) return;

        // A zero or negative delay runs inline when there is no executor; a positive delay always
        // goes through the executor, so it needs a non-null one.
        if (_autoStartDelay <= 0) {
            _starter = new DelayedStarter(0);
            if (_executor != null) {
                _executor.execute(_starter);
            } else {
                _starter.run();
            }
        } else {
            _starter = new DelayedStarter(_autoStartDelay);
            _executor.execute(_starter);
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if (_starter != null) {
            // A starter that already fired is kept, which blocks autoStart from firing again until
            // resetAutoStart clears it.
            if (_starter.cancel()) {
                //Canceled successfully before the starter could run. Set the starter to null so we can restart it again later.
                _starter = null;
            }

            //Else, it was too late to cancel the startup...
        }
    }

    //Called when this overlay "auto-starts" (all of the conditions are met).
    //This method should be overridden by subclasses to perform actions on auto-start.
    public void onAutoStart() {

    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            // Requires the content to be an IOverlayView whose dynamic content is an Article, or
            // the casts throw.
            Article article = (Article)((IOverlayView) _content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = (Article)((IOverlayView) _content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    private class DelayedStarter implements Runnable {
        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        /**
         * wait releases this monitor, so cancel can enter and its notifyAll wakes the starter
         * early: with a 500 ms delay cancelled after 100 ms, it wakes, sees _canceled and does not
         * start.
         */
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    // An interrupt ends the wait early; the checks below still decide whether to
                    // start.
                    wait(_delay);
                } catch (InterruptedException ignored) {
                }
            }

            // After the delay, the cancel flag and canAutoStart are checked again.
            if (!_canceled && canAutoStart()) {
                // Set before onAutoStart so a later cancel reports failure and the starter is
                // kept.
                _hasStarted = true;
                onAutoStart();
            } else if (_starter == this) {
                // Not started, so a later autoStart (e.g. on blocker removal) may try again.
                _starter = null;
            }
        }

        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            return !_hasStarted;//We succeeded if the thread hasn't started yet
        }
    }
}
