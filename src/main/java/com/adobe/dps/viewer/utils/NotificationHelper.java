/*
 * Singleton whose constructor only looks up the system NotificationManager into a local variable;
 * it keeps no fields and exposes no methods.
 */
package com.adobe.dps.viewer.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.adobe.dps.viewer.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
    @Inject
    public NotificationHelper(){
        NotificationManager mNotifyMgr =
                (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

    }
}
