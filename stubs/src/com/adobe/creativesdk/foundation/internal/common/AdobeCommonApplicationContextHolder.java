/*
 * Stand-in for com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder
 * of the sign-in SDK (the library itself can't be had): holds the application context the SDK uses.
 */
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public final class AdobeCommonApplicationContextHolder {
    private static final AdobeCommonApplicationContextHolder SHARED = new AdobeCommonApplicationContextHolder();

    private volatile Context _applicationContext = null;

    private AdobeCommonApplicationContextHolder() {
    }

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return SHARED;
    }

    public void setApplicationContext(Context context) {
        _applicationContext = context;
    }

    public Context getApplicationContext() {
        return _applicationContext;
    }
}
