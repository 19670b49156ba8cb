/*
 * Stand-in for com.adobe.creativesdk.foundation.AdobeCSDKFoundation of the sign-in SDK (the library
 * itself can't be had): initialisation with the application, which supplies the client credentials.
 */
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public final class AdobeCSDKFoundation {
    private AdobeCSDKFoundation() {
    }

    /**
     * Keeps the application context and takes the client credentials from the application, which
     * must implement IAdobeAuthClientCredentials.
     */
    public static void initializeCSDKFoundation(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!(appContext instanceof IAdobeAuthClientCredentials)) {
            throw new IllegalStateException("The application must implement IAdobeAuthClientCredentials");
        }
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(appContext);
        AdobeAuthIdentityManagementService.getSharedInstance()
                .setClientCredentials((IAdobeAuthClientCredentials) appContext);
    }
}
