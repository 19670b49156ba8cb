/*
 * Turns an overlay action tree into Runnables. Groups become sequence or parallel tasks that build
 * their children's tasks up front, sleeps become timed waits, link actions navigate to or open a
 * URI on the UI thread, and other actions run on a target overlay. Cancellation travels upward as
 * CancellationException: an interrupted sleep or wait, or a target calling cancel on a blocking
 * delegate, throws it, and the enclosing group stops looping and swallows it. Whether a plain
 * action waits for its target depends on whether it sits inside a group.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.articlemodel.BaseOverlayAction;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OpenLinkAction;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.OverlayActionGroup;
import com.adobe.dps.viewer.articlemodel.SleepOverlayAction;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.content.overlays.ButtonOverlayView;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Allows for creation of the runnables required for an overlay action, and also contains those classes and internal
 * interfaces.
 */
public class OverlayActionTasks {

    /**
     * Entry point for a top-level action, so a plain action here gets a non-blocking delegate;
     * returns null, after logging, for an unsupported or null action.
     */
    public static Runnable createTaskForAction(CollectionContext context, BaseOverlayAction action, IOverlayView sender,
                                               String bookmarkName, OnEventOverlayBinding.Type eventType) {
        return internalCreateTaskForAction(context, action, sender, bookmarkName, eventType, false);
    }

    private static Runnable internalCreateTaskForAction(CollectionContext context, BaseOverlayAction action,
                                                        IOverlayView sender, String bookmarkName, OnEventOverlayBinding.Type eventType, boolean isSubtask) {
        Runnable task = null;
        // OverlayAction is tested last, so an action matching more than one of these types takes
        // the earliest branch; a null action matches none and yields null.
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                List<BaseOverlayAction> actions = group.actions;
                // A one-child parallel group returns the child's own task with the caller's
                // isSubtask flag, so the group's loopCount is not applied; a null or empty list
                // still becomes a ParallelActionTask whose run only logs.
                if ((actions != null) && actions.size() == 1) {
                    // skip the extra thread-creation overhead for a group with only one action
                    return internalCreateTaskForAction(context, group.actions.get(0), sender, bookmarkName, eventType, isSubtask);
                } else {
                    task = new ParallelActionTask(context, group, sender, bookmarkName, eventType);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                task = new SequenceActionTask(context, group, sender, bookmarkName, eventType);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            int loopCount = sleepAction.loopCount;
            // Counts of zero or less still sleep once: timeInMs 500 with loopCount 0 gives 500 ms,
            // with loopCount 3 gives 1500 ms, computed in int arithmetic.
            if (loopCount <= 0) {
                loopCount = 1;
            }
            task = new SleepActionTask(loopCount * sleepAction.timeInMs);
        } else if (action instanceof OpenLinkAction) {
            // context is dereferenced here and for plain actions, so it must not be null for those
            // types.
            task = new OpenLinkActionTask((OpenLinkAction) action, sender, bookmarkName, context.getNavigationController());
        } else if (action instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction) action, sender, eventType, context.getOverlayBindingActionService(), isSubtask);
        }

        // A group whose type is neither PARALLEL nor SEQUENCE also arrives here with a null task.
        if (task == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null");
        }
        return task;
    }

    /**
     * Runs its children one after another on the calling thread, repeating the whole list
     * loopCount times.
     */
    private static class SequenceActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        /**
         * Children are built once with isSubtask true, so each plain child blocks until its target
         * reports done or cancel; children that map to no task are dropped.
         */
        SequenceActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String bookmarkName, OnEventOverlayBinding.Type eventType) {
            _group = group;
            if (_group.actions != null) {
                for (BaseOverlayAction action : _group.actions) {
                    Runnable task = internalCreateTaskForAction(context, action, sender, bookmarkName, eventType, true);
                    if (task != null) {
                        _tasks.add(task);
                    }
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // Negative repeats until a child throws CancellationException, zero runs
                    // nothing, and loopCount 2 with three children runs six tasks in order.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        int count = _group.loopCount;
                        while (count > 0) {
                            runActions();
                            count--;
                        }
                    }
                } catch (CancellationException ignored) {
                }
            }
            // Reached after normal completion or a swallowed cancellation, so a canceled sequence
            // ends without an exception reaching its caller.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        /**
         * A child's CancellationException leaves at once, skipping the rest of that round.
         */
        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Hands every child to the background executor; children are built as in a sequence, with
     * isSubtask true.
     */
    public static class ParallelActionTask implements Runnable {

        @Inject
        BackgroundExecutor _backgroundExecutor;

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        ParallelActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String bookmarkName, OnEventOverlayBinding.Type eventType) {
            // Must come first: _backgroundExecutor is null until this call fills it.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            if (_group.actions != null) {
                for (BaseOverlayAction action : _group.actions) {
                    Runnable task = internalCreateTaskForAction(context, action, sender, bookmarkName, eventType, true);
                    if (task != null) {
                        _tasks.add(task);
                    }
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount keeps running rounds, each waited for, until a subtask
                    // is canceled. Zero submits nothing.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActionsAndWait();
                        }
                    } else {
                        int count = _group.loopCount;
                        while (count > 0) {
                            // Positive counts submit rounds back to back: loopCount 3 with two
                            // children submits six runs, and runActions neither waits for them nor
                            // observes a child's cancellation.
                            runActions();
                            count--;
                        }
                    }
                } catch (CancellationException ignored) {
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                });
            }
        }

        private void runActionsAndWait() throws CancellationException {
            // The latch starts at the number of children and each wrapper counts down in finally,
            // so await returns once all have ended, even if one threw.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // A cancel is only recorded; the round still waits for the others,
                            // then one CancellationException ends the endless loop in run.
                            canceled.set(true);
                        } finally {
                            finished.countDown();
                        }
                    }
                });
            }
            try {
                finished.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Resolves the link's URI at construction and, when run, navigates, opens the link directly,
     * or asks the user first.
     */
    public static class OpenLinkActionTask implements Runnable {

        @Inject
        FileUtils _fileUtils;

        @Inject
        ThreadUtils _threadUtils;

        @Inject
        SharedResourceUtils _sharedResourceUtils;

        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final IOverlayView _sender;
        private final NavigationController _navController;

        OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, String pageName, NavigationController navController) {
            // Injection must precede the rewrite below, which uses _fileUtils and
            // _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (action.uri != null && (action.uri.getScheme() == null)) {
                DynamicContentContext contentContext = sender.getContentContext();
                // Resources are located next to the folio or article
                File htmlResourcesFile = _fileUtils.appendPathToFile(contentContext.getDynamicContent().getRoot().getParentFile(), "HTMLResources");
                // Only the path is used, so a query or fragment of the original URI is not carried
                // into the rewrite.
                String path = action.uri.getPath();
                // replaceFirst takes a regular expression and changes only the first match; a path
                // without that word stays unchanged and schemeless.
                path = path.replaceFirst("HTMLResources", "file://" + htmlResourcesFile.getAbsolutePath());
                Uri updatedUri = Uri.parse(path);
                _uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(), contentContext.getSharedResources(), updatedUri);
            } else {
                _uri = action.uri;
            }
            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
        }

        @Override
        public void run() {
            // Handling runs inside a runnable given to runOnUiThread, because it may show a dialog
            // and drive navigation.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = (_uri != null) ? _uri.getScheme() : null;

                    // A missing URI, or a relative URI whose rewrite still has no scheme, lands
                    // here and is only logged.
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        trackUrlClick(AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        trackUrlClick(AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    } else {
                        // HTTP links are tracked before the decision below, so the click counts
                        // even if the user then declines the dialog.
                        if (UriUtils.isHttpUri(_uri)) {
                            trackUrlClick(AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }

                        // openInApp false with requestConfirmation true shows the dialog; every
                        // other pair of values opens the link at once.
                        if (_openInApp || !_requestConfirmation) {
                            openUri();
                        } else {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            // Without a current activity no dialog is built, so the link stays
                            // unopened and only an error is logged.
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(com.adobe.dps.viewer.R.string.openExternalLinkDialogTitle);
                                builder.setMessage(com.adobe.dps.viewer.R.string.openExternalLinkDialogBody);
                                builder.setPositiveButton(com.adobe.dps.viewer.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                // A null listener on No just closes the dialog without opening
                                // anything.
                                builder.setNegativeButton(com.adobe.dps.viewer.R.string.no, null);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri() {
            // The content context is read when this runs, which on the dialog path is when Yes is
            // pressed.
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }

        /**
         * Any bindable overlay can send a click (a multi-state overlay too), but only a button
         * keeps a tracker; a click from another overlay is not tracked.
         */
        private void trackUrlClick(AnalyticsTracker.UrlDestination destination) {
            if (_sender instanceof ButtonOverlayView) {
                ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(), destination);
            }
        }
    }

    /**
     * Runs a plain action on an overlay found by the action's target id, or else on the sender
     * itself.
     */
    private static class SimpleActionTask implements Runnable {

        private final IOverlayView _sender;
        private final OverlayAction _action;
        private final OverlayBindingActionService _bindingService;
        private final OnEventOverlayBinding.Type _event;
        private final boolean _forGroup;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type eventType,
                         OverlayBindingActionService bindingService, boolean isRelatedToAGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = isRelatedToAGroup;
            _event = eventType;
        }

        @Override
        public void run() {
            // With no target nothing happens and nothing is thrown, so an enclosing group just
            // moves on.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            // Group children block so the group sees each action finish; a top-level action
            // returns once executeAction does, and a cancel from its target has no effect.
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);
            // Only the blocking delegate waits here, until the action calls done() or cancel()
            delegate.await();
            // A target's cancel becomes a CancellationException here, which the enclosing group
            // catches to stop.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;
            // With a content context and a target id, the overlay is looked up in the article, and
            // a missing or non-target overlay gives null with no fallback to the sender; otherwise
            // the sender is used if it accepts actions.
            if ((_sender.getContentContext() != null) && (_action.target != null)) {
                // The dynamic content is cast to Article, so it must be one.
                View overlay = _bindingService.getOverlayById((Article) _sender.getContentContext().getDynamicContent(), _action.target);
                if (overlay instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) overlay;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }
            return target;
        }
    }

    /**
     * Sleeps on the calling thread, so inside a sequence it delays the next child.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // An interrupt becomes a CancellationException so the enclosing group stops.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Adds a wait and a cancel query to the done and cancel callbacks a target calls, letting the
     * task learn how the action ended.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }

    /**
     * Every method is a no-op and isCanceled is always false, so neither callback affects the
     * caller.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
            // empty
        }

        @Override
        public void cancel() {
            // empty
        }

        @Override
        public void await() {
            // empty
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    private static final class BlockingDelegate implements ActionTaskDelegate {

        /**
         * A single count: the first done or cancel releases await, and any later call finds the
         * count at zero and changes nothing.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);

        /**
         * Set before the countdown in cancel, so a thread released from await already sees true.
         */
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                // If the action never calls done or cancel, this waits until the thread is
                // interrupted, which then counts as a cancel.
                _flag.await();
            } catch (InterruptedException ignored) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }
}
