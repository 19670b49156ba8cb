package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

/**
 * Extend this class to create different download managers for different entities.
 * Each entity's download manager must decide how downloads should be prioritized
 * for their specific content. This decision must be made by extending the abstract
 * methods in this class and/or adding to the interface for different implementations.
 */
public abstract class AbstractEntityDownloadManager {

    /**
     * Starts false, so the signal first fires only once a subclass reports pending downloads.
     */
    private boolean _hasPendingDownloads = false;
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    /**
     * Subscribe to this signal to be notified of the manager's overall download
     * status. Notifications are only dispatched when the value has changed.
     */
    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    /**
     * Sets whether or not there are pending downloads at the entity level at this current moment.
     * @param hasPendingDownloads true if there are pending downloads, false if not
     */
    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
        // Dispatches only on an actual change; repeated calls with the same value are silent. The
        // dispatch runs while this instance's lock is held.
        if (_hasPendingDownloads != hasPendingDownloads) {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    /**
     * This method returns whether or not there are pending downloads that this manager is responsible for.
     * @return true if there are pending downloads, false if not
     */
    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }

    /**
     * This method is used to add blockers to the download manager implementation.
     * Some download managers may not have use for this.
     * @param blocker The object reference used to identify who is blocking a manager in order to
     *                unblock it later.
     * @param beforeCurrentQueueEntry Whether the blocker only affects downloads that have not started yet.
     */
    abstract void addDownloadBlocker(Object blocker, boolean beforeCurrentQueueEntry);

    /**
     * ApplicationDownloadManager logs this entity's id when pausing, adding, removing or resuming
     * this manager.
     */
    abstract Entity getEntity();

    /**
     * This method is used to remove blockers from the download manager implementation.
     * Some download managers may not have use for this.
     * @param blocker The object reference used to identify who is blocking a manager in order to unblock it later.
     */
    abstract void removeDownloadBlocker(Object blocker);
}
