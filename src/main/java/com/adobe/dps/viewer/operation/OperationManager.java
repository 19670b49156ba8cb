/*
 * Keeps a singleton registry of running operations keyed by ID and routes requests to one task
 * queue per OperationTaskType. IDs are random UUIDs prefixed with "Native-". The next ID is always
 * computed ahead on the background executor, so registering usually does not wait. Low-priority
 * queues are paused while any blocker object is registered and resumed when the last one is
 * removed. When connectivity returns or a CollectionActivity resumes, every queue is asked to
 * retry failed operations.
 */
package com.adobe.dps.viewer.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.SignalingHashMap;
import com.adobe.dps.viewer.utils.ActivityLifecycleService;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.TimeUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {

	/**
	 * Only the write lock is used; registerOperation and operationComplete both take it,
	 * serializing access to _currentOperations and the swap of _uuidRequest.
	 */
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _writeLock = _lock.writeLock();
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * The pending next ID, started on the executor and replaced after every use.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };

    /**
     * One queue per enum constant, filled in the constructor; lookups happen under this object's
     * monitor.
     */
    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();
    /**
     * A set, so registering the same blocker twice counts once and a single unregister removes it.
     */
    private final Set<Object> _operationBlockers = new HashSet<Object>();

    /**
     * Retries only on a change from no network or a disconnected one to a connected one; for
     * example, moving between two connected networks triggers nothing.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        public void onDispatch(final PropertyChange<NetworkUtils> networkChange) {
            final NetworkInfo oldNetwork = (NetworkInfo) networkChange.getOldValue();
            final NetworkInfo newNetwork = (NetworkInfo) networkChange.getNewValue();
            
            if ((oldNetwork == null || !oldNetwork.isConnected()) && 
                    newNetwork != null && newNetwork.isConnected()) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }
        }
    };

    /**
     * Only resumes of a CollectionActivity trigger a retry; other activities are ignored.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        public void onDispatch(final Activity activity) {
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }
        }
    };

    private final BackgroundExecutor _executor;

    /**
     * The first ID computation starts immediately, before any operation registers. Both handlers
     * are added and not removed here, so they stay subscribed for the manager's lifetime.
     */
    @Inject public OperationManager(final BackgroundExecutor executor, final NetworkUtils networkUtils, 
            final ActivityLifecycleService activityLifecycleService, final TimeUtils timeUtils) {

        _uuidRequest = null;
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);

        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        // Every queue shares the same executor and TimeUtils.
        for (final OperationTaskType type : OperationTaskType.values()) {
            _taskQueues.put(type, new OperationTaskQueue(type, executor, timeUtils));
        }
    }

    /**
     * An ID is assigned only when the operation has none. If generating it is interrupted or
     * fails, the error is logged and an ID of the same form is created directly instead.
     */
    void registerOperation(final Operation<?> operation) {
        // The write lock also serializes generateOperationId, so two registrations cannot consume
        // the same prefetched ID or both replace _uuidRequest.
        _writeLock.lock();
        try {
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the stack can still observe
                    // it.
                    Thread.currentThread().interrupt();
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                }
            }

            // An existing entry with the same ID is replaced by this operation.
            _currentOperations.put(operation.getId(), operation);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Removal is by ID, so completing an operation removes whatever entry currently holds that ID.
     */
    void operationComplete(final Operation<?> operation) {
        _writeLock.lock();
        try {
            _currentOperations.remove(operation.getId());
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Waits for the prefetched ID, then in finally always starts the next request, even when get
     * failed, so the following call never sees a used or failed task. Callers hold the write lock.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

    /**
     * A disabled task type returns null without touching any queue; otherwise the call and
     * forceExecute go to that type's queue.
     */
    public Operation requestOperation(final OperationTaskType operationTaskType,
            final Object requester, final OperationCreator operationCreator, final boolean forceExecute) {

        if (!operationTaskType.isEnabled())
            return null;

        final OperationTaskQueue queue;
        synchronized (this) {
            queue = _taskQueues.get(operationTaskType);
        }

        return queue.requestOperation(requester, operationCreator, forceExecute);
    }

    /**
     * Cancellation is keyed by requester within the queue for the given type.
     */
    public void cancelOperation(final OperationTaskType operationTaskType, final Object requester) {
        final OperationTaskQueue queue;
        synchronized (this) {
            queue = _taskQueues.get(operationTaskType);
        }

        queue.cancelOperation(requester);
    }

    /**
     * Only the first blocker pauses the low-priority queues: register A pauses them, register B
     * does nothing, unregister A does nothing, unregister B resumes them.
     */
    public void registerBlockerOnLowPriorityOperations(final Object blocker) {
        synchronized (this) {
            if (_operationBlockers.add(blocker)) {
                if (_operationBlockers.size() == 1) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
                    for (final OperationTaskQueue queue : _taskQueues.values()) {
                        if (queue.getOperationTaskType().isLowPriority()) {
                            queue.pause();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Queues resume only when removing a registered blocker leaves the set empty; unknown blockers
     * are ignored.
     */
    public void unregisterBlockerOnLowPriorityOperations(final Object blocker) {
        synchronized (this) {
            if (_operationBlockers.remove(blocker)) {
                if (_operationBlockers.isEmpty()) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
                    for (final OperationTaskQueue queue : _taskQueues.values()) {
                        if (queue.getOperationTaskType().isLowPriority()) {
                            queue.resume();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each queue decides for itself whether it has failed operations to retry.
     */
    private void retryFailedOperationsIfNecessary() {
        for (final OperationTaskQueue queue : _taskQueues.values()) {
            queue.retryFailedOperationsIfNecessary();
        }
    }
}
