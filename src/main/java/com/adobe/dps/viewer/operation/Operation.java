package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Implements a tracked operation that is run on a separate thread and reports progress
 */
public abstract class Operation<T> implements Runnable {

    /* Injected fields */
    @Inject ThreadUtils _threadUtils;
    @Inject protected OperationManager _operationManager;
    @Inject SignalFactory _signalFactory;

    @Inject BackgroundExecutor _executor;

    /* Members */
    protected OperationOwner _owner;
    /**
     * Released exactly once by triggerCompletion, and waitForCompletion blocks on it. resume() may
     * swap in a fresh latch when a finished operation is restarted.
     */
    private CountDownLatch _operationLatch = new CountDownLatch(1);
    /**
     * Set by start() so a second start is rejected. triggerCompletion clears it, which is how it
     * tells a completion that came through run() and lets resume() start the operation again.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);
    private String _id = null;
    private Object _stateLock = new Object();
    private final Object _completionLock = new Object();
    private OperationState _state = OperationState.INITIALIZED;
    private Throwable _throwable = null;
    protected T _progress = null;
    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    protected ModificationKey _key = null;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    protected final Object _idLock = new Object(); // Synchronization lock for ID
    protected final Object _throwableLock = new Object(); // Synchronization lock for Throwable
    protected final Object _progressLock = new Object(); // Synchronization lock for Progress

    /**
     * Fixed at construction and only reported through isStateChanging().
     */
    private final boolean _isStateChanging;

    /**
     * Creates the signals and registers with the operation manager
     */
    public void postConstruct() {
        // Must run after injection because it reads _signalFactory and _operationManager. Until
        // then the signals are null, which is why the async dispatchers check for null.
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();
        _operationManager.registerOperation(this);
    }

    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * A null owner is ignored. With allowWait, this loops until the owner reports no current
     * state-changing operation. A failure or interruption of the awaited operation only causes
     * another check.
     */
    public void setOwner(OperationOwner owner, boolean allowWait) {
        if (owner != null) {
            _owner = owner;
            if (allowWait) {
                // The wait below can block indefinitely, so it is refused on the main thread.
                if (_threadUtils.isMainThread())
                    throw new CalledFromWrongThreadException("Do not call setOwner from the main thread. It is a blocking call.");
                Operation<?> op = null;
                do {
                    // The check and the registration share the owner's monitor, so no other
                    // operation can register between them.
                    synchronized (_owner) {
                        op = _owner.getCurrentStateChangingOperation();
                        if (op == null) {
                            _owner.registerOperation(this);
                        }
                    }
                    if (op != null) {
                        try {
                            DpsLog.d(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this, op);
                            op.waitForCompletion(); // Wait for current operation to complete
                        } catch (OperationException e1) {
                            // an operation failed, we'll just go around and try again
                        } catch (InterruptedException e1) {
                            // the wait was interrupted, we'll just go around and try again
                        }
                    }
                } while (op != null);
            }
            else {
                _owner.registerOperation(this);
            }
        }
    }

    public void setOwner(OperationOwner owner) {
        setOwner(owner, false);
    }

    public void start(Executor executor) throws DoubleStartException {
        // getAndSet makes the test and the mark atomic, so only one concurrent caller reaches
        // execute.
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        executor.execute(this);
    }

    public void start() throws DoubleStartException {
        start(_executor);
    }

    /**
     * Runs the work of this operation and updates its state when done.
     */
    @Override
    public void run() {
        String threadDescription;
        Thread thread = Thread.currentThread();
        // Worker threads get a descriptive name while this runs. The old name is restored at the
        // end.
        String oldName = thread.getName();

        // Change thread name
        threadDescription = getThreadDescription();
        if (threadDescription == null) {
            // For example, class FooOperation with hash code 31 gives "FooOperation@1f".
            thread.setName(getClass().getSimpleName() + '@' + Integer.toHexString(hashCode()));
        }
        else {
            thread.setName(getClass().getSimpleName() + '@' + threadDescription);
        }

        // Also set here because run() can be entered without start(). triggerCompletion relies on
        // it to dispatch the work-done signal.
        _started.set(true);
        try {
            // The state is not INITIALIZED when it was paused, cancelled or resumed before
            // running. This check blocks while PAUSED and throws CancellationException if
            // CANCELLED.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                checkForInterruption(); // This will test for pause/cancel
            }
            doWork();
            // If the state was paused during doWork, this waits for resume, and the second attempt
            // then marks COMPLETED. A FAILED state set by doWork matches neither and is kept.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (CancellationException ex) {
            // PausedException is a CancellationException, so a paused stop also ends as CANCELLED,
            // not FAILED.
            setState(OperationState.CANCELLED);
        }
        catch (Throwable t) {
            // Any other throwable is kept for getThrowable and marks the operation FAILED.
            DpsLog.e(DpsLogCategory.OPERATIONS, t);
            synchronized (_throwableLock) {
                _throwable = t;
            }
            setState(OperationState.FAILED);
            cleanUp();
        }

        try {
            // Completion happens for every outcome. A repeated completion is only logged.
            triggerCompletion();
        }
        catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

        // Change to original thread name
        thread.setName(oldName);
    }

    /**
     * Call this when work is really finished.
     */
    protected void triggerCompletion() throws OperationException {
        // True only when run() set the flag and no completion has happened since. Clearing it lets
        // resume() start the operation again. A cancel() of a never-started operation completes
        // without the work-done signal.
        boolean calledFromRun = _started.getAndSet(false);

        if (calledFromRun) {
            _workDoneSignal.dispatch(this);
        }
        // A count of zero means completion already happened, so the owner and manager are not told
        // twice.
        synchronized (_completionLock) {
            if (_operationLatch.getCount() == 0) {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            }
            // Requires a non-null owner from setOwner. The latch is released last, so waiters wake
            // only after owner, manager and removed-signal calls have been made.
            _owner.operationComplete(this);
            _operationManager.operationComplete(this);
            _removedSignal.dispatch(this);
            _operationLatch.countDown();
        }
    }

    /**
     * Check this periodically, or -- better yet -- invoke a cancellable operation
     * that throws an InterruptedException
     * @param throwInsteadOfWaitForResume if true and item is paused, throw a {@link PausedException} instead of waiting for the Operation to be resumed
     * @throws InterruptedException
     */
    synchronized protected void checkForInterruption(boolean throwInsteadOfWaitForResume) throws InterruptedException {
        // Synchronized on this because waitForResume calls wait(), which needs this monitor.
        // resume() and cancel() notify on the same monitor.
        if (wasInterrupted()) {
            if (isPaused()) {
                try {
                    if (throwInsteadOfWaitForResume) {
                        throw new PausedException();
                    }
                    waitForResume();
                }
                catch (InterruptedException e) {
                    // If we were interrupted during the wait, see if it was because we were cancelled or actually interrupted
                    if (isCancelled()) {
                        cleanUp();
                        throw new CancellationException();
                    }
                    throw e;
                }
            }
            else if (isCancelled()) {
                cleanUp();
                throw new CancellationException();
            }
        }
    }

    /**
     * Check this periodically, or -- better yet -- invoke a cancellable operation
     * that throws an InterruptedException
     * @throws InterruptedException
     */
    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED;
        }
    }

    /**
     * Subclasses can override this to do any cleanup during stopping or cancellation
     */
    protected void cleanUp() {}

    /**
     * Subclasses should implement this method for their work.
     * @throws InterruptedException
     * @throws Throwable
     */
    abstract protected void doWork() throws Throwable;

    /**
     * Blocks while the operation is paused
     * @throws InterruptedException
     */
    protected void waitForResume() throws InterruptedException {
        // Loops because wait() can return while still paused. Must be called holding this monitor.
        // A cancel is turned into InterruptedException, which checkForInterruption maps to
        // CancellationException.
        while (getState() == OperationState.PAUSED) {
            wait();
            synchronized (_stateLock) {
                if (_state == OperationState.CANCELLED) {
                    throw new InterruptedException("Operation was halted via cancel");
                }
            }
        }
    }

    protected void updateProgress(T progress) {
        // The value is stored at once, but listeners run later on the executor and may read a
        // newer value through getProgress.
        synchronized (_progressLock) {
            setProgress(progress);
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (_progressSignal != null) {
                        _progressSignal.dispatch(Operation.this);
                    }
                }
            });
        }
    }

    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    public boolean compareAndSetState(OperationState expectedState, OperationState newState) {
        // setState re-enters _stateLock, so the test and the update are one atomic step.
        synchronized (_stateLock) {
            if (_state.equals(expectedState)) {
                setState(newState);
                return true;
            }
            else {
                return false;
            }
        }
    }

    public boolean pause() {
        // Repeated pauses return true. Only pausable operations in ACTIVE or INITIALIZED can be
        // paused, and a finished one never can.
        synchronized (_stateLock) {
            if (_state.equals(OperationState.PAUSED)) {
                return true;
            }
            if (!_isPausable || !(_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                return false;
            }
            setState(OperationState.PAUSED);
            return true;
        }
    }

    public boolean resume() {
        boolean resumed;
        // This lock is taken before _stateLock, the same order checkForInterruption uses, and
        // notifyAll needs this monitor.
        synchronized (this) {
            synchronized (_stateLock) {
                if (_state.equals(OperationState.ACTIVE)) {
                    return true;
                }
                if (_state.equals(OperationState.PAUSED)) {
                    setState(OperationState.ACTIVE);
                    notifyAll(); // Unblock any wait on resume
                    resumed = true;
                }
                else if (isDone()) {
                    DpsLog.w(DpsLogCategory.OPERATIONS,"Attempting to resume an Operation that is %s: %s", _state.toString(), toString());
                    return false;
                }
                else {
                    // Neither 'active' nor 'paused'--i.e., 'initialized'--fall through
                    resumed = false;
                }
            }
        }
        // This branch is reached for an operation that has not yet started, or whose run already
        // completed. It is forced ACTIVE and resubmitted, so run's first state check finds no
        // interruption.
        if (!_started.get()) {
            try {
                setState(OperationState.ACTIVE); // force it to be active now
                _throwable = null;
                // get the latch ready to go
                if (_operationLatch.getCount() == 0) {
                    // Waiters on the old latch stay released. Later callers of waitForCompletion
                    // wait on the new one.
                    _operationLatch = new CountDownLatch(1);
                }
                start(_executor);
                resumed = true;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this );
            }
        }
        return resumed;
    }

    /**
     * Stop this operation early.
     * @return whether the operation was cancelled
     */
    public boolean cancel() {
        // Returns false for non-cancelable or already finished operations.
        if (_isCancelable) {
            synchronized (_stateLock) {
                if (isDone()) {
                    return false;
                }
                setState(OperationState.CANCELLED);
            }
            // No run() will ever complete a never-started operation, so cleanup and completion
            // happen here unless the latch was already released.
            if (!_started.get()) {
                cleanUp();
                if (_operationLatch.getCount() > 0) {
                    try {
                        triggerCompletion();
                    }
                    catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            }
            else {
                // Wakes a worker blocked in waitForResume so it sees CANCELLED and exits.
                synchronized (this) { // Make sure work can find state has changed to exit
                    notifyAll();
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    public String getId(){
        synchronized (_idLock) {
            return _id;
        }
    }

    public void setId(String value){
        synchronized (_idLock) {
            _id = value;
        }
    }

    public OperationState getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    /**
     * Sets the state of the operation
     * @param value
     * @return Previous state
     */
    protected OperationState setState(OperationState value){
        // Listeners are notified asynchronously and only on an actual change. Setting the same
        // state dispatches nothing.
        synchronized (_stateLock) {
            OperationState previous = _state;
            if (!_state.equals(value)) {
                _state = value;
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (_stateChangeSignal != null) {
                            _stateChangeSignal.dispatch(Operation.this);
                        }

                    }
                });
            }
            return previous;
        }
    }

    /**
     * Sets the state of the operation
     * @param value
     * @param throwable
     * @return Old state
     */
    protected OperationState setState(OperationState value, Throwable throwable){
        synchronized (_throwableLock) {
            _throwable = throwable;
        }
        return setState(value);
    }

    /**
     * Tests a value against currently active state
     * @return True if this is active
     */
    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    /**
     * Tests a value against currently cancelled state
     * @return True if cancelled
     */
    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    /**
     * Tests a value against currently paused state
     * @return True if paused
     */
    public boolean isPaused(){
        return getState() == OperationState.PAUSED;
    }

    /**
     * Tests whether the operation has reached a final state
     * @return True if done
     */
    public boolean isDone(){
        // COMPLETED and every state ordered after it count as final.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }


    /**
     *  Progress and Task Retriever Methods
     */

    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    public Throwable getThrowable(){
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    /**
     * Blocks until the Operation is complete
     * @throws OperationException
     * @throws InterruptedException
     */
    public void waitForCompletion() throws OperationException, InterruptedException {
        // Returns immediately once completed. It waits on whichever latch the field holds at the
        // time of the call.
        _operationLatch.await();
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    protected String getThreadDescription() {
        return null;
    }

    public void provideKey(ModificationKey key) {
        _key = key;
    }


    /**
     * Thrown when a paused operation should stop instead of waiting to be resumed
     */
    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown by start() when the operation was already started.
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message) {
            super(message);
        }
    }
}
