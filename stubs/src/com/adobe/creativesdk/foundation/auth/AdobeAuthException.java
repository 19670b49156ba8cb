/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.AdobeAuthException of the sign-in SDK (the
 * library itself can't be had): a failed sign-in or sign-out.
 */
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {
    public AdobeAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
