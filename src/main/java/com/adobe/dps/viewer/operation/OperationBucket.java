/*
 * Runs a group of child operations as one pausable, cancelable operation and sums their progress.
 * doWork submits each subclass item that needs work, watches every child's state-change and
 * removed signals, and blocks on a latch that counts down as children finish. A failing child
 * marks the bucket FAILED and cancels the rest, while pause, resume and cancel are forwarded to
 * pending children. _pendingOperations is guarded by the bucket's monitor, and child state changes
 * are relayed to listeners registered by key.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class OperationBucket extends Operation<OperationProgress> {

    /**
     * submitOperation is called only when needsToPerformOperation returns true, and a null result
     * is skipped.
     */
    public interface OperationBucketItem {
        public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
        public boolean needsToPerformOperation();
    }

    /* Members */
    private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();
    /**
     * Recreated on each doWork run and counted down once per child removed from
     * _pendingOperations; volatile because it is replaced under the monitor but awaited outside
     * it.
     */
    private volatile CountDownLatch _pendingOperationLatch = null;
    /**
     * Keys are held weakly, so an entry drops out once its key is no longer strongly reachable;
     * adding under an existing key replaces that listener.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

    /* Handlers */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // The state is read once, so every listener sees the same value even if the child
            // changes meanwhile.
            OperationState state = operation.getState();
            synchronized (_listeners) { // block if listeners are being changed
                for (OperationChildItemListener l : _listeners.values()) {
                    l.onOperationChildItemStateChange(operation, state);
                }

            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> dispatcher) {
            // Also called directly from doWork right after subscribing, so a child that finished
            // before it was watched is still counted off.
            OperationState state = dispatcher.getState();
            switch (state) {
                case FAILED:
                    // The child's throwable becomes the bucket's, and the bucket turns FAILED
                    // before the remaining children are cancelled.
                    setState(OperationState.FAILED, dispatcher.getThrowable());
                    ArrayList<Operation> pendingOperations;
                    synchronized (OperationBucket.this) {
                        // remove succeeds only once per child, so a child reported both by the
                        // direct call and by its signal counts the latch down only once.
                        if (_pendingOperations.remove(dispatcher)) {
                            _pendingOperationLatch.countDown();
                        }
                        dispatcher.getRemovedSignal().remove(_removedHandler);
                        // Cancelling from a copy outside the monitor lets each cancel lead back
                        // into this handler, which edits the live list, without disturbing the
                        // loop.
                        pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                    }
                    for (Operation operation : pendingOperations) {
                        operation.cancel();
                    }
                    break;
                case COMPLETED:
                case CANCELLED:
                    synchronized (OperationBucket.this) {
                        if (_pendingOperations.remove(dispatcher)) {
                            _pendingOperationLatch.countDown();
                        }
                        dispatcher.getRemovedSignal().remove(_removedHandler);
                    }
                    break;
                // Children still INITIALIZED, ACTIVE or PAUSED stay pending.
                default:
                    break;
            }
        }
    };

    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {
        @Override
        public void onTaskProgressChanged(Operation<OperationProgress> dispatcher, File residingBundle, long bytesDownloaded) {
            // A new aggregate is created when no progress exists yet; otherwise the existing one
            // is updated in place and republished through updateProgress.
            OperationBucketProgress progress = (OperationBucketProgress) _progress;
            if (progress == null) {
                progress = new OperationBucketProgress();
            }
            progress.updateOperationProgress(dispatcher);
            updateProgress(progress);
        }
    };

    public OperationBucket() {
        super(false);
        // Both flags must be set, or Operation's pause and cancel would refuse and the overrides
        // here would return false.
        _isPausable = true;
        _isCancelable = true;
    }

    protected abstract OperationBucketItem[] getItems();

    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    @Override
    public void doWork() throws Throwable {
        try {
            checkForInterruption();
            OperationBucketItem[] proxies = getItems();
            List<Operation> pendingOperations;

            // Report the initial progress before submitting the operations
            updateProgress(getInitialDownloadProgress());

            // Submit the Operations
            pendingOperations = new ArrayList<Operation>();
            for (OperationBucketItem proxy : proxies) {
                if (proxy.needsToPerformOperation()) {
                    Operation operation = proxy.submitOperation(_progressListener);

                    if (operation != null) {
                        pendingOperations.add(operation);
                    }
                }
            }
            // With no child work, doWork returns here and skips the switch at the end, so neither
            // subclass hook runs.
            if (pendingOperations.isEmpty()) {
                return; // whoops ... nothing to wait for, so just return
            }
            // The list and latch are rebuilt under the bucket monitor, which the removed handler,
            // pause, resume and cancel also take, so they never see a half-built set.
            synchronized (OperationBucket.this) {
                try {
                    checkForInterruption();
                }
                catch (CancellationException ex) {
                    // Cancel the operations before rethrowing
                    for (Operation op : pendingOperations) {
                        // A cancel that arrived before the children were tracked could not reach
                        // them, so they are cancelled here.
                        op.cancel();
                    }
                    throw ex;
                }
                // Example: three children where one is already COMPLETED leave the count at two
                // after the loop below.
                _pendingOperationLatch = new CountDownLatch(pendingOperations.size());
                _pendingOperations.clear();

                // Add listeners now, so that we have our own reference the operation object
                // Force first update of state
                for (Operation operation : pendingOperations) {
                    operation.getStateChangeSignal().add(_stateChangeHandler);
                    _stateChangeHandler.onDispatch(operation);

                    operation.getRemovedSignal().add(_removedHandler);
                    _pendingOperations.add(operation);
                    // A child that is already COMPLETED, CANCELLED or FAILED is removed at once
                    // and counts the latch down, so the await does not wait for an event that has
                    // already passed.
                    _removedHandler.onDispatch(operation);
                }

                // Check if all of the operations are complete
                if (_pendingOperations.isEmpty()) {
                    // When every child was already done, a zero-count latch makes the await return
                    // immediately.
                    _pendingOperationLatch = new CountDownLatch(0);
                }
            }

            try {
                // The wait happens outside the monitor so the removed handler can take it to count
                // down.
                _pendingOperationLatch.await();
            }
            catch (InterruptedException ex) {
                // An interrupted wait returns without running either subclass hook.
                return;
            }
        }
        catch (Throwable throwable) {
            // Any throwable from submitting or waiting, including the CancellationException from
            // checkForInterruption, runs onOperationFailure and then goes on to run().
            onOperationFailure();
            throw throwable;
        }

        switch (getState()) {
            case COMPLETED:
            // The bucket stays ACTIVE here unless a failing child set it to FAILED.
            case ACTIVE: // the state is still active while doWork runs
                onOperationSuccess();
                break;
            case FAILED:
                onOperationFailure();
                break;
            default:
                break;
        }

    }

    public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {
        synchronized (_listeners) {
            _listeners.put(key, listener);
        }
        // Force first update of state
        List<Operation> pendingOperationsClone;
        synchronized (this) { // block if pending operations are getting changed
            pendingOperationsClone = (List<Operation>) _pendingOperations.clone();
        }
        for (Operation operation : pendingOperationsClone) {
            // The new listener gets each pending child's current state, called outside both locks.
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    public void removeOperationChildItemListener(Object key) {
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    /**
     * Resumes this bucket and its pending operations.
     */
    @Override
    public boolean resume() {
        synchronized (this) {
            // super.resume also returns true when the bucket is already ACTIVE, so pending
            // children are resumed in that case too.
            if (super.resume()) {
                for (Operation op : _pendingOperations) {
                    op.resume();
                }
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    public boolean cancel() {
        ArrayList<Operation> pendingOperations = null;
        try {
            synchronized (this) {
                // When the bucket is not cancelable or is already done, its children are left
                // alone.
                if (!super.cancel()) {
                    return false;
                }
                pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
            }
        }
        finally {
            // Children are cancelled in finally, from a copy, after the monitor is released.
            if (pendingOperations != null) {
                for (Operation op : pendingOperations) {
                    op.cancel();
                }
            }
        }
        return true;
    }

    @Override
    public boolean pause() {
        ArrayList<Operation> pendingOperations = null;
        try {
            synchronized (this) {
                // Pause is refused for a bucket that is not ACTIVE or INITIALIZED, and its
                // children are then left alone.
                if (!super.pause()) {
                    return false;
                }
                pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
            }
        }
        finally {
            if (pendingOperations != null) {
                for (Operation op : pendingOperations) {
                    op.pause();
                }
            }
        }
        return true;
    }

    protected abstract void onOperationFailure();

    protected abstract void onOperationSuccess();
}
