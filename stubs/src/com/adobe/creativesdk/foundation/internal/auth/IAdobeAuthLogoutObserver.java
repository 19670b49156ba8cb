/*
 * Stand-in for com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver of the sign-in
 * SDK (the library itself can't be had): told when a sign-out has finished.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException exception);
}
