package com.adobe.dps.viewer.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Each call builds a new progress dialog for the sign-in dialog.
 */
@Singleton
public class AuthProgressDialogFactory
{
    @Inject
    public AuthProgressDialogFactory() {}

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
