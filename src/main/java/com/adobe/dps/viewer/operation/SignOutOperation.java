/*
 * Operation that logs the user out through the injected authentication provider, with no result
 * value.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignOutOperation()
    {
        super(true);
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        _authenticationProvider.logout();
    }
}
