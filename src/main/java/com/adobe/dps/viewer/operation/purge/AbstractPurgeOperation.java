package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

/**
 * Base class for cancelable operations that purge a {@link Purgeable}.
 * 
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {
    /**
     * Purge operations are always cancelable. The isRoot flag is passed on to Operation unchanged,
     * and every purge subclass here passes true.
     */
    protected AbstractPurgeOperation(boolean isRoot) {
        super(isRoot);
        _isCancelable = true;
    }

    /**
     * Get the number of bytes removed by this purge operation.
     * 
     * @return the bytes purged
     */
    abstract long getBytesPurged();

    /**
     * Get the {@link Purgeable} that is to be purged by this operation.
     * 
     * @return the Purgeable
     */
    abstract Purgeable getPurgeable();
}
