/*
 * Callback that receives a child operation along with its state.
 */
package com.adobe.dps.viewer.operation;

public interface OperationChildItemListener {
    public void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
