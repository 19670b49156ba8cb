/*
 * Tracks an owner's operations by ID and allows at most one state-changing operation at a time.
 * Registering a state-changing operation makes it current and hands it this owner's modification
 * key. Completing it replaces the key with a fresh one, so the earlier key stops validating here.
 * validateKey accepts the current key, or any key the parent validator accepts.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.collection.SignalingHashMap;
import com.adobe.dps.viewer.utils.KeyValidator;
import com.adobe.dps.viewer.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner
{
	/**
	 * Compared by identity in validateKey; volatile because operationComplete replaces it under a
	 * different lock than validateKey holds.
	 */
	protected volatile ModificationKey _modificationKey = new ModificationKey();

    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    protected KeyValidator _parentValidator = null;
    
    public OperationOwnerDelegate(final KeyValidator parent) {
        super();

        _parentValidator = parent;
    }

    /**
     * For example, a key handed to an operation validates until that operation completes and a new
     * ModificationKey is installed, after which only the parent can still accept it.
     */
    public synchronized boolean validateKey(final ModificationKey key) {
        return key == _modificationKey || (_parentValidator != null && _parentValidator.validateKey(key));
    }

    /**
     * Returns the live map; this class guards its own updates by synchronizing on the map.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _currentOperations;
    }

    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    @Override
    public final Operation<?> getCurrentStateChangingOperation() {
        synchronized(_stateChangingOperationLock) {
            return _stateChangingOperation;
        }
    }

    /**
     * The hook runs while the lock is held, so subclass overrides execute under it.
     */
    public final void setCurrentStateChangingOperation(final Operation<?> operation) {
        synchronized (_stateChangingOperationLock) {
            final Operation oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            onStateChangingOperationChange(oldOperation, operation);
        }
    }

    protected void onStateChangingOperationChange(final Operation oldOperation, final Operation newOperation) { }

    @Override
    public final void registerOperation(final Operation<?> operation) {
        // A second state-changing operation is rejected unless it is the same object or has the
        // same ID as the current one; re-registering the current operation keeps it and provides
        // the key again.
        if (operation.isStateChanging()) {
            synchronized (_stateChangingOperationLock) {
                final Operation<?> currentOperation = getCurrentStateChangingOperation();
                if (currentOperation != null && 
                        !(currentOperation.equals(operation)) && !(currentOperation.getId().equals(operation.getId()))) {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                            operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()),
                            operation._owner.getClass().getSimpleName(), Integer.toHexString(operation._owner.hashCode()),
                            currentOperation.getClass().getSimpleName(), Integer.toHexString(currentOperation.hashCode()));
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOperation);
                }

                if (currentOperation != operation)
                    setCurrentStateChangingOperation(operation);

                operation.provideKey(_modificationKey);
            }
        }

        synchronized (_currentOperations) {
            _currentOperations.put(operation.getId(), operation);
        }
    }
    
    @Override
    public void operationComplete(final Operation<?> operation) {
        synchronized (_currentOperations) {
            _currentOperations.remove(operation.getId());
        }

        // Only the exact current state-changing instance rotates the key and clears the slot; the
        // key is replaced first, so the slot is never empty while the old key is still current.
        synchronized (_stateChangingOperationLock) {
            if (getCurrentStateChangingOperation() == operation) {
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }
}
