package com.adobe.dps.viewer.operation.download;

import android.view.View;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps a stack of fragment-level managers where only the top one is active. Its pending-downloads
 * state blocks low priority operations and pauses pin downloads. Pending Glide views block low
 * priority operations separately, keyed by this instance.
 */
@Singleton
public class ApplicationDownloadManager {

    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();
    private boolean _cachingWindowHasPendingDownloads = false;
    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;
    /**
     * Access is synchronized on the set itself, unlike the manager stack, which is confined to the
     * main thread.
     */
    private final Set<View> _pendingGlideViews = new HashSet<View>();

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, OperationManager operationManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    /**
     * Registers a fragment-level download manager with the application-level download manager.
     * Must be called on the main thread.
     *
     * Each time a new download manager is registered, the currently active download manager, if one
     * exists, is paused by adding this manager as a download blocker and no longer reports its pending
     * downloads. The new one is then pushed on top of the stack and becomes the active one.
     *
     * While the active manager has pending downloads, low priority operations are blocked and the
     * pin manager's downloads are paused.
     *
     * @param downloadManager The download manager to register.
     */
    public void addFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }
        AbstractEntityDownloadManager currentDownloadManager;
        // If there was already a fragment download manager registered, we pause its downloading entity
        if (!_fragmentDownloadManagers.empty()) {
            currentDownloadManager = _fragmentDownloadManagers.peek();
            Entity currentEntity = currentDownloadManager.getEntity();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s",
                    currentEntity.getId());
            // Only downloads that have not started yet are blocked. This instance is the blocker
            // key, matched by removeDownloadBlocker(this) on resume.
            currentDownloadManager.addDownloadBlocker(this, true);
            // Detaching the handler stops the paused manager's state from driving the blockers.
            currentDownloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }
        // We always add the new fragment download manager at the top, even if
        // there was no existing fragment download manager
        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s",
                downloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(downloadManager);
        downloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // Immediately evaluate the new manager's current pending downloads state
        _cachingWindowHasDownloadsHandler.onDispatch(downloadManager.hasPendingDownloads());
    }

    /**
     * Removes a fragment-level download manager that had previously been registered.
     * Must be called on the main thread, symmetrically to addFragmentDownloadManager.
     *
     * If the removed manager was the active one, the next manager on the stack is resumed.
     */
    public void removeFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }
        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(),
                    "Attempted to remove a download manager when there are none to remove.");
            return;
        }
        // Only removing the top manager resumes the next one. Removing one from the middle leaves
        // the top's subscription and blocker untouched.
        if (_fragmentDownloadManagers.peek() == downloadManager) {
            // Definitive correct case: The download manager to remove is at the top of the stack.
            _fragmentDownloadManagers.pop();
            downloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s",
                    downloadManager.getEntity().getId());
            // If another manager remains, we resume it as the new active download manager.
            if (!_fragmentDownloadManagers.empty()) {
                AbstractEntityDownloadManager newlyActiveDownloadManager = _fragmentDownloadManagers.peek();
                // The handler is subscribed and evaluated before the blocker is lifted, so the
                // blockers reflect this manager's state when it resumes.
                newlyActiveDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                // Process the download manager's pending downloads state
                // Immediately cause evaluation of the operation manager downloading state
                _cachingWindowHasDownloadsHandler.onDispatch(newlyActiveDownloadManager.hasPendingDownloads());
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s",
                        newlyActiveDownloadManager.getEntity().getId());
                newlyActiveDownloadManager.removeDownloadBlocker(this);
            } else {
                // No manager remains, so nothing is pending any more
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        } else {
            // Less than correct case: just remove the requested download manager if it still exists in the set
            if (_fragmentDownloadManagers.remove(downloadManager)) {
                // In this case, one or more intermediate download managers were not removed before removing this one.
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD,
                        "Removed a download manager that was not at the top of the download manager stack.");
            } else {
                // Failure case: the requested download manager did not exist in the download stack.
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(),
                        "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    public void registerPendingGlideView(View userData) {
        // Low priority operations are blocked while any glide view is pending
        synchronized (_pendingGlideViews) {
            // The blocker is registered only on the transition from empty to one view. Adding a
            // view already present returns false and does nothing.
            if (_pendingGlideViews.add(userData) && _pendingGlideViews.size() == 1) {
                _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
        }
    }

    public void unregisterPendingGlideView(View userData) {
        // The blocker is lifted once the last pending glide view is removed
        synchronized (_pendingGlideViews) {
            // The blocker is lifted only when the last view leaves. Removing an unknown view
            // changes nothing.
            if (_pendingGlideViews.remove(userData) && _pendingGlideViews.isEmpty()) {
                _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
        }
    }

    /**
     * This handler is dispatched from the currently active fragment download manager and indicates whether or not
     * the download manager currently has pending downloads or not.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean cachingWindowHasPendingDownloads) {
            // This locks the handler object, not the outer manager, so it does not serialize with
            // the Glide view set.
            synchronized (this) {
                if (_cachingWindowHasPendingDownloads != cachingWindowHasPendingDownloads) {
                    _cachingWindowHasPendingDownloads = cachingWindowHasPendingDownloads;
                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b",
                            _cachingWindowHasPendingDownloads);
                    // We keep the current status of the caching window for low priority operations and toggle
                    // the operation manager and pin manager blockers appropriately
                    if (_cachingWindowHasPendingDownloads) {
                        // The handler itself is the blocker key, distinct from the outer instance
                        // used for Glide views, so both blockers can be held at once.
                        _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    } else {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

}
