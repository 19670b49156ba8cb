/*
 * Downloads collections for offline use ("pinning") one at a time. It keeps a priority stack of
 * requested collections and one pin operation list per entity id. pinCollection moves the
 * requested collection to the top, pauses the previous top's operation, and starts or resumes its
 * own. When an operation finishes, its removed handler drops that collection and re-pins the new
 * top through removeCollectionAndBeginNextPinInStack. Network reconnects and CollectionActivity
 * resumes retry a failed top operation. The stack and the map are shared state guarded by this
 * object's monitor, and construction either unpins everything or resumes interrupted pins on the
 * background executor.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.FilteredCollection.PinState;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.Operation.DoubleStartException;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.Signal.Handler;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.SignalFactory.SignalImpl;
import com.adobe.dps.viewer.utils.ActivityLifecycleService;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.ExceptionUtils.DownloadFailureType;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinManager {

    /**
     * Dispatched with the collection each time pinCollection registers a new operation in the map;
     * listeners subscribe through getOperationAddedSignal.
     */
    private final SignalImpl<FilteredCollection> _operationAddedSignal;
    private final ThreadUtils _threadUtils;

    /**
     * One entry on the pending stack: what to pin, whether to pin silently, and the operation and
     * handlers attached to it. Only setOperation and getOperation lock the entry itself; the stack
     * that holds it is guarded by the PinManager monitor.
     */
    static class CollectionToPin {
        private PinCollectionOperationList _operation = null;
        private Handler<Operation<OperationProgress>> _removedHandler = null;
        private Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Handler<Operation<OperationProgress>> _progressChangedHandler = null;
        
        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        /**
         * When true, the removed handler shows no notifications and tracks no analytics.
         * getTopPinCollection and getPendingCollectionsClone also hide the entry.
         */
        final boolean isSilent;

        /**
         * collectionElement may be null: the constructor's resume path passes null when no parent
         * element is found in the database.
         */
        CollectionToPin(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilent) {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        /**
         * Sets the operation and registers the handlers on its removed, state change and progress signals.
         */
        public synchronized void setOperation(
                final PinCollectionOperationList operation,
                final Handler<Operation<OperationProgress>> removedHandler,
                final Handler<Operation<OperationProgress>> stateChangedHandler,
                final Handler<Operation<OperationProgress>> progressChangedHandler) {

            // The handlers are added only to the operation passed here; the entry keeps them in
            // fields alongside it.
            _operation = operation;
            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);
            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);
            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }

    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;
    /**
     * Keyed by entity id, so all versions of one collection share a slot. getPinOperation and
     * unpinCollection compare the stored operation's collection to tell versions apart.
     */
    private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<String, PinCollectionOperationList>();
    /**
     * The top entry is the collection whose download should be running, and entries below it are
     * paused. pinCollection pushes or moves entries to the top, and
     * removeCollectionAndBeginNextPinInStack removes them from any position.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>();
    private final NetworkUtils _networkUtils;
    private final PreferencesService _preferenceService;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;

    @Inject
    public PinManager(
            final OperationFactory operationFactory,
            final BackgroundExecutor executor,
            final SignalFactory signalFactory,
            final NetworkUtils networkUtils,
            final ActivityLifecycleService activityLifecycleService,
            final DatabaseUtils databaseUtils,
            final PreferencesService preferencesService,
            final CollectionEvents collectionEvents,
            final ExceptionUtils exceptionUtils,
            final PinUtils pinUtils,
            final ThreadUtils threadUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;
        _networkUtils = networkUtils;
        // The handler fields are initialized by their declarations, which Java runs before this
        // constructor body, so they are non-null here even though they appear later in the class.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferencesService;
        _threadUtils = threadUtils;
        
        // In preflight with no stored account, every pinned collection is unpinned instead of
        // resumed; unpinAllCollections stores the current account again afterwards.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null) {
            // preflight without a stored account: unpin all collections
            unpinAllCollections();
        }
        else {
            // The database query and pin calls run on the background executor rather than on the
            // constructing thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // resume any operations that were in progress when the app was closed
                    final List<FilteredCollection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", pinnedCollections.size());
                    for (FilteredCollection pinnedCollection : pinnedCollections) {
                        // isEntitled(true) skips the JWT test. Collections that fail this check
                        // are unpinned rather than resumed.
                        if (!pinnedCollection.isEntitled(true)) {
                            PinManager.this.unpinCollection(pinnedCollection);
                        } else if (pinnedCollection.isPinStateSet(PinState.PIN_IN_PROGRESS) || pinnedCollection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT)) {
                            DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", pinnedCollection.getId());
                            final List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(pinnedCollection);
                            if (collectionElements.isEmpty()) {
                                DpsLog.d(DpsLogCategory.PINNING, "Failed to find a CollectionElement parent. Elements will be be downloaded from first to last instead of prioritized based off of scroll position.");
                                PinManager.this.pinCollection(null, pinnedCollection, pinnedCollection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT));
                            } else {
                                // Each pinCollection call pushes onto the stack, so the last
                                // resumed collection ends on top. With the list [A, B], A is
                                // started, then B is pushed, A paused and B started.
                                PinManager.this.pinCollection(collectionElements.get(0), pinnedCollection, pinnedCollection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses the pin operation of the collection at the top of the stack.
     */
    public synchronized void pauseDownloads() {
        // Only the top entry's operation is meant to be running, so pausing it is enough to stop
        // pin downloads.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            final OperationList pinOperation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (pinOperation != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                pinOperation.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes the pin operation of the collection at the top of the stack.
     */
    public synchronized void resumeDownloads() {
        // Resumes only the top entry; paused entries below it stay paused until they reach the
        // top.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            final OperationList pinOperation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (pinOperation != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                pinOperation.resume();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * This method will check for an update of the collection and then pin the latest version if it is pinnable and
     * the user is entitled to it.
     */
    public PinCollectionOperationList checkForUpdateAndPinCollection(final CollectionElement collectionElement, final UnversionedReference<FilteredCollection> baseCollection, final boolean isSilentDownload) {
        
        // Blocks on refresh and entitlement operations, so callers must be on a background thread.
        if(_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");
        
        final Operation<OperationProgress> refreshOperation = baseCollection.checkForUpdate();

        try {
            // resume starts the refresh and waitForCompletion blocks until it ends. Exceptions are
            // only logged, and the method goes on with whatever getLatest then returns.
            refreshOperation.resume();
            // wait for it to complete
            refreshOperation.waitForCompletion();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PINNING, e);
        }
        
        final FilteredCollection collection = baseCollection.getLatest();

        // Returns null without touching the stack when the latest version cannot be pinned.
        if (!collection.isPinnable()) {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection which cannot be pinned: %s", collection.getEntityId());
            return null;
        }
        
        // Sampled once here, before any entitlement refresh; it decides below whether the JWT test
        // is skipped.
        boolean isOnline = _networkUtils.isOnline();
        
        DpsLog.i(DpsLogCategory.PINNING, "Network Utilities are %s online.", isOnline ? "" : "not");
        
        // A missing entitlement is refreshed synchronously. A null operation, an exception while
        // waiting or a FAILED state each abort with null.
        if (!collection.hasEntitlement()) {
            DpsLog.i(DpsLogCategory.PINNING, "Entitlements are not available for collection %s.  Refreshing.", collection.getEntityId());
            final Operation refreshEntitlementOp = collection.refreshEntitlements();
            if(refreshEntitlementOp == null){
                DpsLog.e(DpsLogCategory.PINNING, "Refresh operation was null for entitlement for %s", collection.getEntityId());
                return null;
            }
            try {
                refreshEntitlementOp.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.PINNING, e);
                return null;
            }
            if (refreshEntitlementOp.getState() == OperationState.FAILED) {
                DpsLog.e(DpsLogCategory.PINNING, "Failed to refresh entitlement for %s", collection.getEntityId());
                return null;
            }
        }

        // We skip the jwt test if we are off line.
        final boolean skipJWTTest = !isOnline;
        // Offline, the JWT test is skipped so a previously entitled collection can still be
        // pinned.
        if (!collection.isEntitled(skipJWTTest)) {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection (%s) to which the user is not entitled.", collection.getEntityId());
            return null;
        }
        
        return pinCollection(collectionElement, collection, isSilentDownload);
    }

    /**
     * Returns the operation now in charge of the collection: the existing one when the same object
     * is already pending, otherwise a newly created and started one. Any pending entry for another
     * version with the same entity id is cancelled and dropped first.
     */
    public synchronized PinCollectionOperationList pinCollection(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilentDownload) {
        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        // Note: we need to loop since we may have to remove a pinned collection from the stack.
        CollectionToPin collectionToPin = null;
        PinCollectionOperationList matchingPinOperation = null;
        int collectionToRemoveIndex = -1;
        // Scans from the top down. Removing index i during the scan is fine because entries below
        // i keep their indexes. For example, with stack [X v1, Y], pinning X v2 skips Y at index
        // 1, then removes X v1 at index 0 and cancels its operation.
        for (int i = _pendingCollectionsStack.size() - 1; i >= 0; --i) {
            collectionToPin = _pendingCollectionsStack.get(i);
            final String entityId = collectionToPin.collection.getEntityId();
            if (entityId != null && entityId.equals(collection.getEntityId())) {
                // The match is by object identity, not by id; an equal but separate
                // FilteredCollection instance counts as another version.
                if (collectionToPin.collection == collection) {
                    // We are already pinning this collection. Find its operation and break.
                    collectionToRemoveIndex = i;
                    matchingPinOperation = _pendingPinOperationsMap.get(entityId);
                    DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", i, collectionId);
                    if (matchingPinOperation == null) {
                        DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                    }
                    break;
                } else {
                    // We are pinning a different version of the same collection. Cancel the old one if it's not the current version.
                    DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"", entityId, collectionToPin.collection.getId(), collection.getId());
                    _pendingCollectionsStack.remove(i);
                    final Operation<OperationProgress> operation = _pendingPinOperationsMap.remove(entityId);
                    if (operation != null) {
                        operation.cancel();
                    }
                }
            }
            // These resets are skipped only by the break, so after a full scan collectionToPin is
            // null and the code below treats the collection as new.
            collectionToPin = null;
            collectionToRemoveIndex = -1;
        }
        
        FilteredCollection downloadedCollection = null;
        
        boolean isNewOperation = false;
        boolean isStartNewOperation = false;
        // The else branch runs when no entry matched, and also when an entry matched but had no
        // mapped operation; either way a new entry is pushed.
        if (collectionToPin != null && matchingPinOperation != null) {
            // collection was found, move it to the top of the stack
            if (_pendingCollectionsStack.peek().collection != collectionToPin.collection) {
                downloadedCollection = _pendingCollectionsStack.peek().collection;
                // collectionToRemoveIndex is still valid here, because the scan only removed
                // entries above it before breaking.
                _pendingCollectionsStack.remove(collectionToRemoveIndex);
                _pendingCollectionsStack.push(collectionToPin);
            }
            // resume the operation if it's not in the failed state
            if (matchingPinOperation.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchingPinOperation.getState(), collectionId);
                matchingPinOperation.resume();
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                isNewOperation = true;
                isStartNewOperation = true;
                // Remove the operation from the map
                _pendingPinOperationsMap.remove(collectionToPin.collection.getEntityId());
            }
        } else {
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
            // The collection must be added to the stack and the download needs to be started
            isNewOperation = true;
            isStartNewOperation = true;
            collectionToPin = new CollectionToPin(collectionElement, collection, isSilentDownload);
            // Capture the top collection on the stack so we can suspend the download if needed
            if (!_pendingCollectionsStack.isEmpty()) {
                // An empty stack means there is nothing to pause.
                downloadedCollection = _pendingCollectionsStack.peek().collection;
            }
            _pendingCollectionsStack.push(collectionToPin);
            // Called for each new entry; monitoring stops only when
            // removeCollectionAndBeginNextPinInStack empties the stack.
            _networkUtils.monitorNetworkState(this);
        }

        // Pausing the previous top keeps a single pin download running at a time.
        if (downloadedCollection != null) {
            final PinCollectionOperationList topCollectionOperation = _pendingPinOperationsMap.get(downloadedCollection.getEntityId());
            if (topCollectionOperation != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", topCollectionOperation.getCollection().getId());
                topCollectionOperation.pause();
            } else {
                // This is an error condition. There is a pinned collection and an Operation was not found for that collection.
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", downloadedCollection.getId());
            }
        }

        PinCollectionOperationList operation = null;
        if (isNewOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilentDownload, collectionId);
            operation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilentDownload);
            
            // Copied into a final local so the anonymous handler below can read the entry.
            final CollectionToPin collectionToPin2 = collectionToPin;
            
            // Runs when the operation dispatches its removed signal. It decides whether to drop
            // the entry and advance the stack, and which notification to show.
            collectionToPin.setOperation(operation, new Handler<Operation<OperationProgress>>() {
                public void onDispatch(final Operation<OperationProgress> operation) {
                    synchronized(PinManager.this){
                        // We need to make sure that the download completed successfully or was a permanent failure
                        // before we remove it from the list
                        if (_pendingPinOperationsMap.get(collection.getEntityId()) == operation) {
                            final OperationState state = operation.getState();
                            // Whether a failure is terminal comes from the collection's
                            // PINNED_WITH_ERROR pin state, not from the operation state.
                            final boolean isTerminalFailure = collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
                            // A recoverable failure leaves the entry and its FAILED operation in
                            // place. retryPinningIfNecessary then finds it on top and
                            // pinCollection replaces it.
                            if (state == OperationState.FAILED && !isTerminalFailure) {
                                // If it is a non-terminal failure, do not remove the Operation from the list.
                                DpsLog.w(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            } else {
                                if (isTerminalFailure) {
                                    DpsLog.e(DpsLogCategory.PINNING, operation.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
                                } else {
                                    DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                }

                                // Begin the next collection's download in the stack.
                                removeCollectionAndBeginNextPinInStack(collection);
                            }
                            
                            // Silent downloads get no notifications or tracking. A recoverable
                            // failure still shows the failure notification even though the
                            // download will be retried.
                            if (!collectionToPin2.isSilent) {
                                if (state == OperationState.COMPLETED) {
                                    _collectionEvents.trackDownloadCompleteByPinning(collection);
                                    _pinUtils.showDownloadCompletedNotification(collection);
                                } else if (state == OperationState.FAILED) {
                                    final DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                    switch (failureType) {
                                    case NETWORK:
                                        // no internet connection
                                        _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                        break;
                                    case OTHER:
                                        // any unexpected error
                                        _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                        _collectionEvents.trackDownloadTerminatedByError(collection);
                                        break;
                                    case FULL_DISK:
                                        // no space is left on the device
                                        _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                        _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                        break;
                                    default:
                                        DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type \"%s\". %s", failureType, collectionId);
                                    }
                                }
                            }
                        } else {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }
                        // Runs for every dispatch under the lock, including stale ones.
                        PinNotificationService.updateNotificationDisplay();
                    }
                }
            }, new Handler<Operation<OperationProgress>>() {
                // Only a transition to ACTIVE refreshes the notification; other states, including
                // COMPLETED and FAILED, match no case and do nothing.
                public void onDispatch(final Operation<OperationProgress> operation) {
                    // Handle state change
                    final OperationState state = operation.getState();
                    switch (state) {
                    case INITIALIZED:
                    case PAUSED:
                        // If the state transitions to INITIALIZED or PAUSED we do nothing
                        break;
                    case ACTIVE:
                        PinNotificationService.updateNotificationDisplay();
                        break;
                    }
                };
            }, new Handler<Operation<OperationProgress>>() {
                public void onDispatch(final Operation<OperationProgress> operation) {
                    PinNotificationService.updateNotificationProgress();
                }
            });

            // Any operation previously stored for this entity id is replaced. The new operation is
            // registered before listeners are told and before it starts.
            _pendingPinOperationsMap.put(collection.getEntityId(), operation);
            
            // Notify any listeners that a new pin operation has been added
            _operationAddedSignal.dispatch(collection);
            if (isStartNewOperation) {
                try {
                    // start is used for a freshly created operation; a DoubleStartException is
                    // only logged.
                    operation.start();
                } catch (DoubleStartException e) {
                    DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
                }
            }
        }

        // Existing operations are returned even when they were only resumed and not moved.
        return isNewOperation ? operation : matchingPinOperation;
    }

    /**
     * This method will pin an updated collection if the old version had a pin state set and the new one is pinnable.
     *
     * @return the pinning Operation for updating collection if necessary.
     */
    public Operation pinUpdatedCollectionIfNecessary(final CollectionElement collectionElement, final FilteredCollection oldCollection, final FilteredCollection newCollection) {
        // Pin the new version if the old version had a pin state set
        if (!oldCollection.isPinStateSet(PinState.NONE)) {
            DpsLog.d(DpsLogCategory.PINNING, "Old version of the collection had a pin state set. %s - %s", oldCollection.getEntityId(), oldCollection.getLocalStorageId());
            if (newCollection.isPinnable()) {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                return pinCollection(
                        collectionElement,
                        newCollection,
                        oldCollection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT) ||
                        oldCollection.isPinStateSet(PinState.PINNED));
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s", newCollection.getEntityId(), newCollection.getLocalStorageId());
                // The unpin operation started here is not returned; the method still returns null.
                unpinCollection(oldCollection);
            }
        }
        return null;
    }

    public Operation unpinCollection(final FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // Handle the case of a collection that is currently in the pin operations queue
        synchronized(PinManager.this){
            final PinCollectionOperationList pendingOperation = _pendingPinOperationsMap.get(collection.getEntityId());
            // Cancels only when the pending operation belongs to this exact version, compared by
            // id, because the map slot is shared by all versions of the entity.
            if (pendingOperation != null && collection.getId().equals(pendingOperation.getCollection().getId())) {
                // Cancel the operation. This will prevent it from completing.
                pendingOperation.cancel();
                // Remove from the list of operations and restart any downloads if necessary
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }
        
        // Runs outside the lock and for any collection, whether or not it was pending.
        final Operation<OperationProgress> unpinOp = collection.getOrCreateUnpinOperation();
        unpinOp.resume();
        
        return unpinOp; 
    }

    public Operation unpinAllCollectionVersions(final FilteredCollection collection, final boolean fireDeletionEvents) {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections with entityId=%s", collection.getEntityId());
        // Works on every version with the collection's entity id and starts immediately.
        final OperationList unpinOperationList = _operationFactory.createUnpinCollectionOperationList(collection, fireDeletionEvents);
        unpinOperationList.resume();
        return unpinOperationList;
    }

    /**
     * This method clears the stored preflight account, unpins all collections that have a pin state and, for
     * preflight, stores the current account again.
     */
    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // Cleared synchronously, before the background work runs.
        _preferenceService.setString("PreflightAccountInfo", null);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<FilteredCollection> downloadedCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                
                for (FilteredCollection collection : downloadedCollections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }
                /* for preflight, store the current account */
                if (MainApplication.isPreflight()) {
                    final AdobeAuthUserProfile profileInfo = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();

                    // With no signed-in profile the preference stays null, so the next preflight
                    // launch takes the unpin-all path in the constructor again.
                    if(profileInfo != null)
                        _preferenceService.setString("PreflightAccountInfo", profileInfo.getAdobeID());
                }
            }
        });
    }

    /**
     * This method unpins the collections the user is not entitled to.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<FilteredCollection> allCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                for (FilteredCollection collection : allCollections) {
                    // Uses isEntitled() without skipping the JWT test, unlike the startup check,
                    // which passes true.
                    if (!collection.isEntitled()) {
                        unpinCollection(collection);
                    }
                }
            }
        });
     }

    /**
     * Drops the collection's map slot and its stack entry, then hands the new top to
     * pinCollection. Because that entry is the top object and has an operation, pinCollection
     * resumes it, or replaces it when it FAILED.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(final FilteredCollection collection) {
        _pendingPinOperationsMap.remove(collection.getEntityId());

        // Find the collection and remove it from the stack.
        boolean removed = false;
        for (int i = 0; i <= _pendingCollectionsStack.size() - 1; ++i) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.get(i);
            if (collectionToPin.collection == collection) {
                removed = true;
                // CollectionToPin does not override equals, so remove(Object) drops this exact
                // entry; the break stops the index loop right after the removal.
                _pendingCollectionsStack.remove(collectionToPin);
                break;
            }
        }

        if (!_pendingCollectionsStack.isEmpty()) {
            // Start the next collection in the stack
            final CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
            final Operation<OperationProgress> nextOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection.getEntityId());
            if (nextOperation != null) {
                // The next collection is not re-pinned unless this collection was actually found
                // on the stack.
                if (removed) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
                    pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection, nextCollectionToPin.isSilent);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
            }
        } else {
            // No more collections in the stack so stop monitoring the network connection.
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    public synchronized PinCollectionOperationList getPinOperation(final FilteredCollection collection) {
        final PinCollectionOperationList pinOperation = _pendingPinOperationsMap.get(collection.getEntityId());
        // A map entry belonging to another version, compared by identity, yields null, so callers
        // see no operation for this version.
        if (pinOperation != null && pinOperation.getCollection() != collection) {
            return null;
        }
        
        return pinOperation;
    }

    public synchronized CollectionToPin getTopPinCollection() {
        // Returns null when the top entry is silent, without looking at entries below it.
        return !_pendingCollectionsStack.isEmpty() && !_pendingCollectionsStack.peek().isSilent ? _pendingCollectionsStack.peek() : null;
    }

    /**
     * Returns a copy of the pending collections stack without the silent downloads.
     */
    synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // Stack.clone is shallow. Removing from the copy leaves the real stack alone, but the
        // entries themselves are shared, and the top is still the last element.
        final Stack<CollectionToPin> pendingCollectionsClone = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
        // Remove any collections where the download was not loud.
        final Iterator<CollectionToPin> iterator = pendingCollectionsClone.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isSilent) {
                iterator.remove();
            }
        }
        return pendingCollectionsClone;
    }

    private synchronized void retryPinningIfNecessary() {
        // Only a FAILED top operation is retried; a paused or missing one is left as it is.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin topCollectionToPin = _pendingCollectionsStack.peek();
            final Operation<OperationProgress> topOperation = _pendingPinOperationsMap.get(topCollectionToPin.collection.getEntityId());
            if (topOperation != null && topOperation.getState() == OperationState.FAILED) {
                pinCollection(topCollectionToPin.collectionElement, topCollectionToPin.collection, topCollectionToPin.isSilent);
            }
        }
    }

    private final Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Handler<PropertyChange<NetworkUtils>>() {
        public void onDispatch(final PropertyChange<NetworkUtils> intent) {
            final NetworkInfo previousInfo = (NetworkInfo) intent.getOldValue();
            final NetworkInfo currentInfo = (NetworkInfo) intent.getNewValue();

            // Retry only when the connection has just come back
            if ((previousInfo == null || !previousInfo.isConnected()) && currentInfo != null && currentInfo.isConnected()) {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");

                retryPinningIfNecessary();
            }
        }
    };

    private final Handler<Activity> _activityResumedHandler = new Handler<Activity>() {
        public void onDispatch(final Activity intent) {
            // Other activities resuming do not trigger a retry.
            if (intent instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    public double getDownloadPercent(final FilteredCollection collection) {
        // Pinned states report 1 whatever the operation shows. No matching operation or no
        // progress reports 0.
        if (collection.isPinStateSet(FilteredCollection.PinState.PINNED) || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            return 1;
        }
        final PinCollectionOperationList pinOperation = getPinOperation(collection);
        final OperationProgress progress = pinOperation != null ? pinOperation.getProgress() : null;
        return progress != null ? progress.getProgressPercent() : 0;
    }

    public PinProgressState getProgressState(final FilteredCollection collection) {
        // Checked first, so a finished pin reports complete even after its operation has left the
        // map.
        if (collection.isPinStateSet(PinState.PINNED) || collection.isPinStateSet(PinState.PINNED_WITH_ERROR)) {
            return PinProgressState.DOWNLOAD_COMPLETE;
        }
        final PinCollectionOperationList pinOperation = getPinOperation(collection);
        if (pinOperation != null) {
            switch (pinOperation.getState()) {
            case ACTIVE:
            // A COMPLETED operation still in the map reports active until the pin state shows
            // PINNED.
            case COMPLETED:
                return PinProgressState.DOWNLOAD_ACTIVE;
            case INITIALIZED:
            case PAUSED:
            case CANCELLED:
            case FAILED:
                return PinProgressState.DOWNLOAD_PAUSED;
            default:
                break;                
            }
        }

        // Reached when this version has no operation of its own in the map.
        if (collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT)) {
            // In progress shouldn't be set for FilteredCollections that don't have a corresponding operation.
            // This is just a safety check.
            DpsLog.w(DpsLogCategory.PINNING, "Collection download is in progress for a collection that the PinManager has not created an operation for. %s", collection.getEntityId());
            return PinProgressState.DOWNLOAD_PAUSED;
        } else {
            return PinProgressState.NONE;
        }
    }
    
    public Set<FilteredCollection> getCollectionsThatCanBeUnpinned() {
        
        return getCollectionVersionsThatCanBeUnpinned(null);
    }
    
    public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId) {

        // Database query for collections with a pin state other than NONE. A null entityId means
        // every entity, and the HashSet drops duplicates when the stack entries are merged in
        // below.
        Set<FilteredCollection> knownCollections = new HashSet<FilteredCollection>(_databaseUtils.getCollectionsWithoutPinState(PinState.NONE, "lastAccessedTime", entityId, true));

        DpsLog.d(DpsLogCategory.PINNING, "Found %d database collections that can be unpinned. entityId=%s", knownCollections.size(), entityId);
        // The database read runs without the lock; only the stack walk holds it, because
        // pinCollection changes the stack under the same monitor.
        synchronized (PinManager.this) {
            for (CollectionToPin collectionToPin : _pendingCollectionsStack) {
                if (entityId == null || entityId.equals(collectionToPin.collection.getEntityId())) {
                    if (knownCollections.add(collectionToPin.collection)) {
                        DpsLog.d(DpsLogCategory.PINNING, "Added PinManager collection that can be unpinned. id=%s", collectionToPin.collection.getId());
                    }
                }
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Found %d total collections that can be unpinned. entityId=%s", knownCollections.size(), entityId);
        return knownCollections;
    }
}
