package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.TimeUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.TaskQueue;
import com.adobe.dps.viewer.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Queue for a set of tasks of the same {@link OperationTaskType}.
 * Thread-safe.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem> {
    // A mapping of operation keys to operation objects. If an operation queue item
    // has already been created (either to be run, or after it has run but hasn't
    // been removed yet), then it will be returned by this mapping instead of creating
    // a new operation
    private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<>();

    // A queue of operations that are scheduled to run, but have not yet been started
    // NOT thread safe
    private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<>();

    // A queue of operation items that have been started for throttled running.
    // This is basically a priority queue, where the priority is the startTimeNs,
    // with operations that haven't started running having the lowest priority
    // NOT thread safe (if anything but OperationTaskQueueItem is referenced)
    private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<>();

    // A map of running operation keys to corresponding operation queue items.
    // This collection mirrors _throttledQueue. Used to check membership.
    private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<>();

    private final OperationTaskType _taskType;
    private final boolean _isThrottlingEnabled;
    private final TaskScheduler<OperationTaskQueueItem> _scheduler;
    private final TimeUtils _timeUtils;
    private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;

    OperationTaskQueue(OperationTaskType operationTaskType, BackgroundExecutor backgroundExecutor, TimeUtils timeUtils) {
        _taskType = operationTaskType;
        _isThrottlingEnabled = operationTaskType.getThrottleDurationNs() > 0;
        _scheduler = new TaskScheduler<>(backgroundExecutor, this, 1);
        _timeUtils = timeUtils;
        // The retry list exists only when the task type enables retries. Every use of it is
        // guarded by that same flag.
        _failedRetryOperationQueue = operationTaskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }

    @Override
    public synchronized boolean add(OperationTaskQueueItem item) {
        return _inactiveOperationQueue.add(item);
    }

    @Override
    public synchronized OperationTaskQueueItem poll() {
        // Returns null on empty instead of throwing. Items leave in the order they were added.
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    /**
     * Pauses executiong queued tasks
     */
    public void pause() {
        _scheduler.pause();
    }

    /**
     * Restart/resume executing queued tasks
     */
    public void resume() {
        _scheduler.resume();
    }

    /**
     * Requests that an operation be run.  The operation that gets run directly depends on the key
     * The {@link OperationCreator} passed can be cached by the OperationTaskQueue, and is responsible
     * for creating the actual {@link Operation}.
     * @param key A key which can used to correlate OperationCreator objects.  Operations with the same key
     *            are assumed to be the same
     * @param builder Creator for the operation so the OperationTaskQueue can manage it
     * @param runImmediately If set to true, then the operation result is guaranted to be available on this thread after the call completes
     *                       Otherwise, there is no guarantee
     * @return The operation being run, or null.  If runImmediately is false, there is no guarantee that the operation has been created nor do we even know if the
     * operation will be retrieved.
     */
    public Operation requestOperation(final Object key, final OperationCreator builder, boolean runImmediately) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", runImmediately, _taskType, builder.getStringForLogging());
        OperationTaskQueueItem queueItem;
        synchronized (this) {
            // A key that is scheduled, or created but not yet removed, never gets a second item. A
            // non-immediate request for it returns null because the existing item will run on its
            // own.
            if (_pendingOperations.containsKey(key)) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, builder.getStringForLogging());
                // Operation has already been created, or it is in the queue
                // Either way, it's not throttled so just return it
                if (runImmediately) {
                    queueItem = _pendingOperations.get(key);

                    // Since we are immediately running this task, we should remove it from the queue
                    if (queueItem != null) {
                        // Taking the item off the inactive queue keeps the scheduler from picking
                        // it up later. getOperation() creates the operation only once either way.
                        if (_inactiveOperationQueue.remove(queueItem)) {
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", _taskType, builder.getStringForLogging());
                        }
                    }
                } else {
                    queueItem = null;
                }
                return queueItem != null ? queueItem.getOperation() : null;
            }
            // This check comes after the pending check, so a pending key is always handed back
            // rather than throttled. The check also purges throttle entries whose window has
            // passed.
            if (isOperationBeingThrottled(key)) {
                // Time left in the throttle window is duration minus time since start. For
                // example, a 70 s window started 25 s ago leaves 45,000,000,000 ns, logged as 45
                // seconds. Integer division truncates, so 0.9 s left logs as 0.
                long nanos = (_taskType.getThrottleDurationNs() - (_timeUtils
                        .getElapsedRealtimeNanos()
                        - _throttledObjects.get(key).startTimeNs));
                long secondsRemaining = nanos != 0 ? nanos / 1000000000 : 0;
                DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", secondsRemaining, _taskType, builder.getStringForLogging());
                return null;
            }
            // Create the task
            queueItem = new OperationTaskQueueItem(key, builder, new Signal.Handler<Operation>() {
                @Override
                public void onDispatch(Operation operation) {
                    // A removed operation that did not complete (for example FAILED) drops out of
                    // both the pending and throttle tracking. The same key can then be requested
                    // again at once, and failed items wait in the retry list.
                    if (operation != null && operation.getState() != OperationState.COMPLETED) {
                        OperationState operationState = operation.getState();
                        synchronized (OperationTaskQueue.this) {
                            if (_pendingOperations.containsKey(key)) {
                                // Remove the operation from the pending operations mapping
                                OperationTaskQueueItem removedQueueItem = _pendingOperations.remove(key);
                                if (removedQueueItem != null) {
                                    _inactiveOperationQueue.remove(removedQueueItem);

                                    if (operationState == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled()) {
                                        _failedRetryOperationQueue.add(removedQueueItem);
                                    }
                                }
                                if (_isThrottlingEnabled) {
                                    _throttledQueue.remove(removedQueueItem);
                                    _throttledObjects.remove(key);
                                }
                            }
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", operationState, _taskType, builder.getStringForLogging());
                        }
                    } else {
                        // A completed operation, or a null one, leaves only the pending map. Its
                        // throttle entry stays until the window after its start time runs out.
                        synchronized (OperationTaskQueue.this) {
                            _pendingOperations.remove(key);
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", _taskType, builder.getStringForLogging());
                        }
                    }
                }
            }, _timeUtils) {
                // PriorityQueue does not reorder an element whose sort key changes in place. So
                // the item is removed and offered again whenever its start time is set.
                @Override
                void onStartTimeChanged() {
                    if (!_isThrottlingEnabled) {
                        return;
                    }
                    // Make sure this item is in the priority queue,
                    // but first remove it in case it is already in the
                    // queue and is out of place
                    synchronized (OperationTaskQueue.this) {
                        _throttledQueue.remove(this);
                        _throttledQueue.offer(this);
                    }
                }
            };

            // Make sure we update the throttle queue and map before
            // we run the operation
            // Don't throttle the operation if there is no throttle duration
            _pendingOperations.put(key, queueItem);
            // Registering the key before scheduling or returning means a concurrent request for
            // the same key sees it as pending. Types with a zero throttle duration never enter the
            // throttle collections.
            if (_isThrottlingEnabled) {
                _throttledQueue.offer(queueItem);
                _throttledObjects.put(key, queueItem);
            }
        }

        // Run operation on background thread if not immediate
        if (runImmediately) {
            // Since this is immediate, there is a possibility
            // that a job with the same identifier is running
            // So this call may not block.  However, executing
            // it will make sure that double execution won't
            // happen
            return queueItem.getOperation();
        } else {
            // Scheduling happens outside the lock. A non-immediate request always returns null.
            _scheduler.schedule(queueItem);
        }

        return null;
    }

    /**
     * Cancels an operation request. If the operation has not started yet, it
     * will not start. If the operation has started, it will continue
     *
     * @param id Key of the operation request to cancel
     */
    public synchronized void cancelOperation(Object id) {
        // Cancelling removes the key from pending, so a later removal callback for it finds
        // nothing to clean up. An item that already started stays in the throttle collections,
        // keeping its key throttled.
        OperationTaskQueueItem queueItem;
        if (_pendingOperations.containsKey(id)) {
            queueItem = _pendingOperations.remove(id);

            if (queueItem != null) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", _taskType, queueItem.builder.getStringForLogging());
                // Remove from the operation queue if it hasn't started yet
                _inactiveOperationQueue.remove(queueItem);

                if (_taskType.isRetryNonTerminalFailuresEnabled()) {
                    _failedRetryOperationQueue.remove(queueItem);
                }

                // If the operation hasn't been started, remove it
                // from the throttle queue
                if (_isThrottlingEnabled && queueItem.startTimeNs == -1) {
                    _throttledQueue.remove(queueItem);
                    _throttledObjects.remove(id);
                }
            }
        }
    }

    /**
     * Checks if a given item is in the throttle queue
     *
     * @param item The object to check for
     * @return True if the object is currently being throttled
     */
    private synchronized boolean isOperationBeingThrottled(final Object item) {
        if (_isThrottlingEnabled) {
            cleanupThrottleQueue();
            return _throttledObjects.containsKey(item);
        }

        return false;
    }

    /**
     * Removes any operations that don't need to be throttled anymore
     */
    private synchronized void cleanupThrottleQueue() {
        // The throttle queue is ordered by start time, oldest first, with unstarted items last.
        // The scan can therefore stop at the first item still inside its window.
        while (!_throttledQueue.isEmpty()) {
            OperationTaskQueueItem item = _throttledQueue.peek();
            // Items that haven't started sort last, so an unstarted head means none have started
            if (item.startTimeNs == -1) {
                break;
            }

            long nanosSinceRun = _timeUtils.getElapsedRealtimeNanos() - item.startTimeNs;
            // The comparison is strictly greater, so an item at exactly the throttle duration is
            // still throttled.
            if (nanosSinceRun > _taskType.getThrottleDurationNs()) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"", nanosSinceRun, _taskType.getThrottleDurationNs(), _taskType, item.builder.getStringForLogging());
                _throttledQueue.poll();
                _throttledObjects.remove(item.key);
            } else {
                break;
            }
        }
    }

    public OperationTaskType getOperationTaskType() {
        return _taskType;
    }

    /**
     * Each failed item is re-requested as non-immediate with its original key and builder, which
     * creates a fresh queue item. If that key is pending again by then, the request returns null
     * and nothing new is queued.
     */
    void retryFailedOperationsIfNecessary() {
        if (!_taskType.isRetryNonTerminalFailuresEnabled()) {
            return;
        }

        LinkedList<OperationTaskQueueItem> retryQueue;
        synchronized (this) {
            DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
            // Copy the list so the retries can be requested outside the lock
            retryQueue = new LinkedList<>(_failedRetryOperationQueue);
            _failedRetryOperationQueue.clear();
        }

        for (OperationTaskQueueItem operationTaskQueueItem : retryQueue) {
            requestOperation(operationTaskQueueItem.key, operationTaskQueueItem.builder, false);
        }
    }
}
