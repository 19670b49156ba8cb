/*
 * Operation that passes a stored username and password to the injected authentication provider. It
 * produces no result value and is marked cancelable.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;
    
    private final String _username;
    private final String _password;

    protected SignInOperation(String username, String password)
    {
        super(true);
        
        _username = username;
        _password = password;

        // This assignment follows the super call, so this value is the one in effect once
        // construction ends.
        _isCancelable = true;
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
