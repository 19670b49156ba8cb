package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.TimeUtils;

/**
 * Item in the {@link OperationTaskQueue} that wraps around a {@link Operation}.  Implements
 * {@link Runnable} so the operation can be run.
 */
abstract class OperationTaskQueueItem implements Runnable, Comparable<OperationTaskQueueItem> {
    public final Object key;
    public final OperationCreator builder;

    private final Signal.Handler<Operation> _removedHandler;
    private final TimeUtils _timeUtils;

    /**
     * -1 means the operation has not been created yet. compareTo sorts such items after every
     * started one.
     */
    volatile long startTimeNs = -1;
    private Operation _operation = null;
    private boolean _operationCreated = false;

    OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> completionHandler, TimeUtils timeUtils) {
        this.key = key;
        this.builder = builder;
        _removedHandler = completionHandler;
        _timeUtils = timeUtils;
    }

    /**
     * The operation is created at most once, under the item's lock. Later calls return the same
     * instance.
     */
    public Operation getOperation() {
        synchronized (this) {
            if (!_operationCreated) {
                _operation = builder.create();
                _operationCreated = true;
            } else {
                return _operation;
            }
        }
        // We may have waited for awhile to acquire the operation, so
        // set the start time after the operation actual start time
        startTimeNs = _timeUtils.getElapsedRealtimeNanos();
        // Lets the owning queue re-sort this item in its throttle queue now that the start time is
        // set.
        onStartTimeChanged();

        if (_operation == null) {
            // A null operation from the builder is still reported, so the owning queue drops the
            // key from pending.
            _removedHandler.onDispatch(null);

            return null;
        }

        // Make sure we add the completion handler before the operation runs
        _operation.getRemovedSignal().add(_removedHandler);

        return _operation;
    }

    abstract void onStartTimeChanged();

    @Override
    public void run() {
        Operation op = getOperation();

        if (op != null) {
            op.run();
        }
    }

    @Override
    public int compareTo(OperationTaskQueueItem another) {
        // Two unstarted items compare equal. A started item always sorts before an unstarted one.
        if (another == null) {
            return 1;
        }

        if (startTimeNs == another.startTimeNs) {
            return 0;
        } else if (startTimeNs == -1) {
            return 1;
        } else if (another.startTimeNs == -1) {
            return -1;
        } else {
            return startTimeNs < another.startTimeNs ? -1 : 1;
        }
    }
}
