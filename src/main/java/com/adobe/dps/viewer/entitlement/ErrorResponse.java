/*
 * Holds the errorCode and errorMessage text read from a server error reply.
 */
package com.adobe.dps.viewer.entitlement;

public class ErrorResponse {
    public String errorCode = null;
    public String errorMessage = null;

    public static String INVALID_PURCHASE = "INVALID_PURCHASE";
    public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";
}
