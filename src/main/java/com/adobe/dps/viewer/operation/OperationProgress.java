package com.adobe.dps.viewer.operation;

/**
 * This interface represents the progress of an operation.
 */
public interface OperationProgress {

    /**
     * OperationProgressHandler treats the percent as a fraction, with 1.0 meaning done.
     */
    public abstract long getCurrentProgress();

    public abstract long getMaxProgress();

    public abstract double getProgressPercent();

}
