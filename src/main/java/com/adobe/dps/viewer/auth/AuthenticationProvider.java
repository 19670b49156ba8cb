package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;

import java.io.IOException;

/**
 * A service that signs the reader in and out. Its changed signal carries "isAuthenticated",
 * "isAuthenticationEnabled" and "authTokenChanged".
 */
public interface AuthenticationProvider
{
    boolean isAuthenticationUsingWebView();

    boolean isAuthenticationEnabled();

    boolean isAuthenticated();

    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

    /**
     * Signs in with a token, or with the username and password when the token is empty.
     * @return whether the reader is signed in afterwards
     */
    boolean authenticate(String username, String password, String token) throws IOException, EntitlementException;

    void logout();
}
