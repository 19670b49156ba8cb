/*
 * Lets an object register and complete operations, expose its state-changing one, and validate
 * keys.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.utils.KeyValidator;

public interface OperationOwner extends KeyValidator
{
    Operation<?> getCurrentStateChangingOperation();
    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
}
