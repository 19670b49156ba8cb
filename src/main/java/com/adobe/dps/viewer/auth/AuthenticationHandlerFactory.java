/*
 * Gives each new AuthenticationHandler the same injected model and thread utility, so all sign-in
 * dialogs follow one shared sign-in state.
 */
package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Each call builds a new handler for the given sign-in dialog.
 */
@Singleton
public class AuthenticationHandlerFactory
{
    /**
     * Set by field injection after the constructor runs.
     */
    @Inject AuthenticationModel _authenticationModel;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AuthenticationHandlerFactory() {}

    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment fragment) {
        return new AuthenticationHandler(fragment, _authenticationModel, _threadUtils);
    }
}
