/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials of the sign-in SDK
 * (the library itself can't be had): the client credentials the application supplies.
 */
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
    String getClientID();

    String getClientSecret();

    String getRedirectURI();

    String[] getAdditionalScopesList();
}
