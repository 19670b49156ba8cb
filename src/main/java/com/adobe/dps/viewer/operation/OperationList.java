/*
 * Runs a subclass-supplied sequence of child operations one at a time as a single pausable,
 * cancelable operation. doWork skips null items and items that report no work. It submits each
 * remaining item's operation and blocks until that child completes before moving on. The running
 * child is held as the current operation, so cancel, pause and resume on the list are forwarded to
 * it. Its state and progress signals are relayed to registered child-item listeners and to the
 * list's own progress. A failed child is reported to its item, and a terminal failure ends the
 * whole list.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

public abstract class OperationList  extends Operation<OperationProgress> {

	/**
	 * Pausing and canceling are both enabled so the overrides below can forward these requests to
	 * the running child.
	 */
	public OperationList() {
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}

	/**
	 * The child being waited on, replaced under this object's monitor on each submission (possibly
	 * with null), so cancel, pause and resume see either the previous child or the new one.
	 */
	private Operation<OperationProgress> _currentOperation = null;

	/**
	 * A listener added while a child is running is told that child's current state at once, rather
	 * than waiting for its next change; a second registration under the same key replaces the
	 * first listener.
	 */
	public void addOperationChildItemListener(Object key, OperationChildItemListener listener) {

		synchronized (_listeners) {
			_listeners.put(key, listener);
		}

		final Operation<OperationProgress> o;
		synchronized (this) {
			o = _currentOperation;
		}
		if (o!=null) {
			listener.onOperationChildItemStateChange(o, o.getState());
		}

	}

	public void removeOperationChildItemListener(Object key) {
		synchronized (_listeners) {
			_listeners.remove(key);
		}
	}

	/**
	 * Keys are held weakly, so an entry can vanish once its key is no longer strongly reachable
	 * elsewhere; every access synchronizes on the map because WeakHashMap is not thread-safe.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	/**
	 * The state is read once before locking, so every listener receives the same value for a given
	 * dispatch.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		public void onDispatch(final Operation<OperationProgress> operation) {
			final OperationState state = operation.getState();
			synchronized(_listeners) {
				for (Iterator<OperationChildItemListener> it = _listeners.values().iterator(); it.hasNext();) {
					it.next().onOperationChildItemStateChange(operation, state);
				}
			}
		}
	};

	/**
	 * Forwards the child's progress as the list's own; a null operation passes null to
	 * updateProgress, which doWork uses to clear progress after each child finishes.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		public void onDispatch(final Operation<OperationProgress> operation) {
			updateProgress(operation == null ? null : operation.getProgress());
		}
	};

	/**
	 * The child is canceled only after the list itself accepts cancellation, under the same lock
	 * doWork takes when installing a child.
	 */
	public boolean cancel() {
		if (super.cancel()) {
			synchronized (this) {
				if (_currentOperation!=null)
					_currentOperation.cancel();
			}
			return true;
		}
		return false;
	}

	public boolean pause() {
		if (super.pause()) {
			synchronized (this) {
				if (_currentOperation != null)
					_currentOperation.pause();
			}
			return true;
		}
		return false;
	}

	public boolean resume() {
		if (super.resume()) {
			synchronized (this) {
				if (_currentOperation != null)
					_currentOperation.resume();
			}
			return true;
		}
		return false;
	}

	/**
	 * Each child is awaited before the next item is examined, so items run strictly in array order
	 * and never overlap.
	 */
	public void doWork() throws Throwable {
		final OperationListItem[] items = getItems();
		for (final OperationListItem item : items) {
			if (item == null)
				continue;
			if (!item.needsToPerformOperation())
				continue;

			// Checked before submitting, so an interruption that is already pending stops the list
			// without starting another child.
			checkForInterruption();
			final Operation<OperationProgress> op = item.submitOperation();

			// cancel() reads _currentOperation under this same lock, so a cancel arriving after
			// submission but before installation would miss op; re-checking here cancels the fresh
			// child instead of leaving it running unreferenced.
			synchronized (this) {
				try {
					checkForInterruption();
				} catch (CancellationException e) {
					if (op!=null)
						op.cancel();
					throw e;
				}

				_currentOperation = op;
			}

			// Each handler is attached and then invoked once by hand, so listeners and progress
			// reflect the child's state even if it changed before attachment.
			if (_currentOperation!=null) {
				_currentOperation.getStateChangeSignal().add(_stateChangeHandler);
				_stateChangeHandler.onDispatch(_currentOperation);

				_currentOperation.getProgressSignal().add(_progressChangeHandler);
				_progressChangeHandler.onDispatch(_currentOperation);

				// After the child finishes, both handlers are detached and the list's progress is
				// cleared by dispatching null.
				_currentOperation.waitForCompletion();
				_currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
				_currentOperation.getProgressSignal().remove(_progressChangeHandler);
				_progressChangeHandler.onDispatch(null);

				// onFailure runs for every FAILED child; when isFailureTerminal returns false the
				// loop moves on to the next item, otherwise the child's throwable is rethrown, or,
				// if it has none, the list is marked FAILED and stops.
				OperationState state = _currentOperation.getState();
				if (_currentOperation != null && state == OperationState.FAILED) {
					item.onFailure(_currentOperation);
					if (item.isFailureTerminal()) {
						if (_currentOperation.getThrowable() != null) {
							throw _currentOperation.getThrowable();
						}
						else {
                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
							setState(OperationState.FAILED);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Read once per doWork run; null entries are allowed and skipped.
	 */
	protected abstract OperationListItem [] getItems();

	/**
	 * This class represents a single item within the OperationList. It exists to allow the list to operate
	 * generically.
	 */
	public abstract class OperationListItem {

		/**
		 * This method should return true if the operations represented by this OperationListItem should
		 * be performed.
		 * @return Returns true if the operations represented by this OperationListItem should be performed.
		 */
		public abstract boolean needsToPerformOperation();

		/**
		 * This method should submit the operation for this OperationListItem, returning the created Operation.
		 * @return The Operation (or null).
		 */
		public abstract Operation<OperationProgress> submitOperation() throws Exception;

		/**
		 * This method is called when an operation submitted earlier returns a failed state. The default implementation does nothing.
		 */
		public void onFailure(Operation operation) throws Exception {
			// Do nothing by default
		}
		
		/**
		 * Returning true by default means any failure of this item ends the list; returning false
		 * lets the list record the failure through onFailure and continue.
		 */
		public boolean isFailureTerminal()
		{
			return true;
		}
	}

}
