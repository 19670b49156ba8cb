/*
 * Factory that creates an Operation, plus a description of it for logging.
 */
package com.adobe.dps.viewer.operation;

public interface OperationCreator {

    public String getStringForLogging();

    Operation create();
}
