/*
 * Meters free article previews by timing how long a previewable, unentitled article stays in
 * focus. Scroll-position, article-page and fragment start/stop signals feed updateFocusIndex and
 * restartDwell. Under the object lock these choose the focus element and arm a fresh
 * CountDownLatch, and a background runnable then waits on that latch with a timeout of _dwellTime
 * seconds. stopDwell counts the latch down, which ends the wait early and records only a partial
 * preview. A wait that times out registers the article as viewed, provided the element is still
 * focused and dwellable. Views call registerDisplayedElement and unregisterDisplayedElement to
 * decide which elements are dwellable.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeToast;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.ScrollPosition;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Tracks articles while they are viewable and triggers metering after specified dwell period.
 */
public class MeteringDwellManager {
    /**
     * The application graph fills these in the constructor before anything reads them; they are
     * package-private so the inject adapter can assign them.
     */
    @Inject
    ArticleEvents _articleEvents;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FontUtils _fontUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Length of a dwell in seconds, read from settings with a fallback of 25 on tablets and 15 on
     * phones.
     */
    private final int _dwellTime;
    /**
     * Handoff flag: restartDwell sets it when it queues the runnable, and the runnable consumes it
     * with getAndSet(false). Clearing it in updateFocusIndex makes an already queued runnable do
     * nothing.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    private final CollectionContext _context;
    private final CollectionScrollPositionManager _scrollPositionManager;

    /**
     * The element at the current focus index, or null when none. It is also the element that
     * _articlePageChangedHandler is attached to.
     */
    private CollectionElement _focusElement = null;
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * While true, restartDwell cancels the current dwell and starts no new one.
     */
    private boolean _isFragmentStopped = false;

    /**
     * Set of visible elements (article previews) that are dwell-able.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();

    /**
     * When a thread is dwelling, this latch represents the entire dwell state.  Zero remaining latch
     * count means the dwell was stopped.
     */
    private CountDownLatch _dwellLatch = null;

    ////////////////////////////////////////////////////////////////////////////////
    //                 WARNING:  All fields below are not thread-safe!            //
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * The timestamp of the start of the dwell period.
     */
    private long _analyticsDwellTimestamp = 0;

    /**
     * Cache the content element that was active at the start of the dwell.
     */
    private ContentElement _analyticsCachedContent = null;

    /**
     * The focus is re-resolved only when the focus index changes or the viewable-elements value
     * differs by reference, so a position change that keeps both leaves the running dwell alone.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> value) {
            if ("scrollPosition".equals(value.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) value.getOldValue();
                _scrollPosition = (CollectionScrollPosition) value.getNewValue();

                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() ||
                        oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    /**
     * A page turn inside a paged article restarts the timer. For example, focus moving from page 2
     * to 3 restarts it, while a change that keeps page 3 does not. A switch from a non-article
     * position to an ArticleScrollPosition also counts as a change.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> changed : changes) {
                if ("scrollPosition".equals(changed.getPropertyName())) {
                    ScrollPosition oldPosition = (ScrollPosition) changed.getOldValue();
                    ScrollPosition newPosition = (ScrollPosition) changed.getNewValue();

                    if (newPosition instanceof ArticleScrollPosition && (!(oldPosition instanceof ArticleScrollPosition) ||
                            ((ArticleScrollPosition) oldPosition).getFocusIndex() !=
                                    ((ArticleScrollPosition) newPosition).getFocusIndex())) {
                        restartDwell();
                    }
                }
            }
        }
    };

    /**
     * Configuration changes such as rotation are ignored, so a dwell keeps running across them. A
     * finishing activity also detaches every handler this manager added, so the manager stops
     * receiving signals.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            Activity activity = _context.getActivity();

            if (!activity.isChangingConfigurations()) {
                _isFragmentStopped = true;
                stopDwell();
                if (activity.isFinishing()) {
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal()
                            .remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the stop handler: configuration changes are skipped, and a real start clears the
     * stopped flag and tries to begin a dwell.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            if (!_context.getActivity().isChangingConfigurations()) {
                _isFragmentStopped = false;
                restartDwell();
            }
        }
    };

    /**
     * Runs on the background executor in two locked phases with an unlocked timed wait between
     * them. The first phase claims a pending request, and the second rechecks the focus after the
     * wait times out.
     */
    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            Article dwellArticle = null;

            CountDownLatch dwell;

            // The latch is read here at run time, not when the task was queued. A restart between
            // queueing and running therefore hands this runnable the newest latch.
            synchronized (MeteringDwellManager.this) {
                // Only start a new dwell if one was requested
                if (_dwellRequested.getAndSet(false)) {
                    dwell = _dwellLatch;

                    // Cache initial analytics values.
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                } else {
                    dwell = null;
                }
            }

            // A null dwell means the request was cleared or already claimed, so the task ends
            // without waiting.
            if (dwell != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");

                try {
                    // await returns early once stopDwell counts down; otherwise it times out after
                    // the dwell length, for example 15 seconds on a phone with no setting.
                    dwell.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A zero count means the dwell was cancelled. A previewable article then gets a
                // partial preview event with the elapsed time in seconds, for example 6500 ms
                // gives 6.5.
                if (dwell.getCount() == 0) {
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article &&
                            ((Article) _analyticsCachedContent).canPreview()) {
                        double duration = (System.currentTimeMillis() - _analyticsDwellTimestamp) / 1000.0;
                        _articleEvents.trackPreview(_analyticsCachedContent, duration);
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                    // The dwell was stopped before it completed.
                    return;
                }

                // After a full timeout the focus element must still be registered as dwellable and
                // hold an Article before anything is metered.
                synchronized (MeteringDwellManager.this) {
                    // Search the focus element for an article.
                    ContentElement content = _focusElement != null ? _focusElement.getContentElement() : null;

                    if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                        dwellArticle = (Article) content;
                    }
                }

                // The entitlement service counts the view, and the analytics duration is the full
                // configured dwell length rather than a measured time.
                if (dwellArticle != null && dwellArticle.canPreview()) {
                    DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", dwellArticle.getId());
                    // Dwell completed for complementary article.
                    _entitlementService.registerArticleViewed(dwellArticle);

                    _articleEvents.trackPreview(dwellArticle, _dwellTime);
                }
            }
        }
    };

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Injection must come first because the next lines read _settingsService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        boolean isTablet = MainApplication.isTablet();
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        // For example, a phone with no MeteringDwell/Phone setting gets 15 seconds, and a tablet
        // with a value of 30 gets 30.
        _dwellTime = dwellTime != null ? dwellTime : isTablet ? 25 : 15;

        _scrollPositionManager = scrollPositionManager;
        // The manager subscribes first and then snapshots the current position, so focus lookups
        // have a position before the first change arrives.
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // The initial stopped state is only read from a DpsActivity; any other activity is assumed
        // to be running.
        _isFragmentStopped = _context.getActivity() instanceof DpsActivity &&
                _context.getActivity().isActivityStopped();

        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Always ends the current dwell first. A new one starts only if the fragment is running and the
     * focus element is dwellable; a pending request reuses its queued runnable. Caller-held lock
     * required, which the synchronized methods provide.
     */
    private synchronized void restartDwell() {
        // Cancelling first releases any waiting runnable, which then reports a partial preview for
        // the old focus.
        stopDwell();

        if (_isFragmentStopped) {
            return;
        }

        // Registration rejects null elements, so a null focus is never in the set and never starts
        // a dwell.
        if (_dwellableElements.contains(_focusElement)) {
            // The fresh latch replaces the old one, which stopDwell has already counted down.
            _dwellLatch = new CountDownLatch(1);
            // A new runnable is queued only when no request is pending; an unclaimed request picks
            // up this latch when its runnable runs.
            if (!_dwellRequested.getAndSet(true)) {
                _executor.execute(_dwellRunnable);
            }

            // Add a signal if the focus element is an article page.
            ContentElement contentElement = _focusElement.getContentElement();

            // The page-change handler is attached only for paged (non-smooth-scrolling) articles,
            // since only their page turns restart the dwell.
            if (contentElement instanceof Article &&
                    !((Article) contentElement).isSmoothscrolling()) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // The toast is posted to the UI thread because restartDwell can run from signal
            // handlers and synchronized callers on any thread.
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ChromeToast.show(
                                        MainApplication.getAppContext(),
                                        String.format(
                                                MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
                                                _deviceUtils.getApplicationLabel()),
                                        Toast.LENGTH_LONG, _chromeCustomization);
                            }
                        });
            }
        }
    }

    /**
     * Counting down releases the waiting runnable. Nulling the field makes later calls do nothing
     * until restartDwell arms a new latch.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * The page handler is detached from the old focus before switching, so page turns on an
     * element that has lost focus no longer restart the timer.
     */
    private synchronized void updateFocusIndex(int focusIndex) {
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        // A null result means nothing sits at that viewable index. The dwell is then cancelled and
        // the pending request cleared, so a queued runnable exits without waiting.
        CollectionElement focusElement = _scrollPosition.getElementAtViewableIndex(focusIndex);
        if (focusElement == null) {
            stopDwell();
            _dwellRequested.set(false);
            return;
        }

        _focusElement = focusElement;
        restartDwell();
    }

    /**
     * Called as elements are displayed; the first call also resolves the focus lazily from the
     * stored scroll position.
     */
    public synchronized void registerDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        if (_focusElement == null) {
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement contentElement = collectionElement.getContentElement();

        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            // An article is dwellable only if it can be previewed and neither it nor its
            // collection is entitled.
            if (!collectionElement.getCollection().isEntitled() && !article.isEntitled() && article.canPreview()) {
                // Set semantics make a repeated registration a no-op, so a duplicate call never
                // restarts a running dwell.
                if (_dwellableElements.add(collectionElement)) {
                    DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());

                    // The focus may have been resolved before this element was registered, so a
                    // newly dwellable focused element starts its timer here.
                    if (_focusElement == collectionElement) {
                        restartDwell();
                    }
                }
            }
        }
    }

    /**
     * Removing a dwellable element cancels the dwell only when it is the focus; _focusElement
     * itself stays set.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        if (_dwellableElements.remove(collectionElement)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s",
                    collectionElement.getContentElement().getId());

            if (_focusElement == collectionElement) {
                stopDwell();
            }
        }
    }
}
