/*
 * States an operation reports; OperationList treats FAILED as a child failure.
 */
package com.adobe.dps.viewer.operation;

public enum OperationState 
{
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED;
}
