/*
 * Runs an Android foreground service whose ongoing notification lists which TestSetting flags are
 * on in PreferencesService, and changes those flags from start intents. Each start goes through
 * onStartCommand, which may write one preference and then calls updateNotification to rebuild the
 * notification from the stored flags. _notificationBuilder is created in onCreate and reused by
 * every later update, which relies on onCreate running before onStartCommand.
 */
package com.adobe.dps.viewer.placeholder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class TestService extends Service {

    @Inject
    PreferencesService _preferencesService;

    private NotificationCompat.Builder _notificationBuilder = null;

    public static void updateTestServiceNotification() {
        Intent intent = new Intent();
        // The intent carries no action, so onStartCommand matches no setting and only refreshes
        // the notification.
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(intent);
    }

    public TestService() {
        // Fills _preferencesService from the application graph here, so it is set before onCreate
        // and onStartCommand read it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", this.hashCode());

        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");
        updateNotification();

        // Uses the same id that updateNotification passes to notify, so later updates replace this
        // notification instead of adding another.
        startForeground(7357, _notificationBuilder.build());
    }

    private void updateNotification() {
        List<String> enabledSettings = new ArrayList<>();
        // Collects enabled settings in enum declaration order. The preference key is the name
        // field, but the displayed text is the constant's toString, e.g. FILL_SCREEN rather than
        // EnableArticleFillScreen.
        for (TestSetting setting : TestSetting.values()) {
            if(_preferencesService.getBoolean(setting.name, false)) {
                enabledSettings.add(setting.toString());
            }
        }

        if(enabledSettings.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            // With nothing enabled the service stops itself and posts no notification.
            stopSelf();
            return;
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText("Test Settings");
        _notificationBuilder.setContentText("Swipe Down...");
        // The first enabled setting becomes the title and the rest become inbox lines. With
        // FILL_SCREEN and AUTO_APPLY_UPDATE on, the title is FILL_SCREEN, one line reads
        // AUTO_APPLY_UPDATE, and the number is 2.
        _notificationBuilder.setContentTitle(enabledSettings.get(0));
        for (int i = 1; i < enabledSettings.size(); i++) {
            style.addLine(enabledSettings.get(i));
        }
        _notificationBuilder.setStyle(style);
        _notificationBuilder.setNumber(enabledSettings.size());

        // On touch, open the test activity.
        Intent intent = new Intent();
        intent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
        PendingIntent appIntent = PendingIntent.getActivity(this, 0, intent, 0);
        _notificationBuilder.setContentIntent(appIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(7357, _notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String data = intent.getDataString();
        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", action, data);

        boolean actionHandled = false;
        for(TestSetting setting : TestSetting.values()) {
            // Actions are matched against the constant name, not the preference key.
            if(setting.toString().equals(action)) {
                boolean enabled = _preferencesService.getBoolean(setting.name, false);
                // A data string sets the flag through Boolean.parseBoolean, so only a
                // case-insensitive "true" enables it. With no data the stored value is toggled, so
                // false becomes true.
                boolean setEnabledTo = (data != null) ? Boolean.parseBoolean(data) :
                        enabled == false;
                _preferencesService.setBoolean(setting.name, setEnabledTo);
                actionHandled = true;
                break;
            }
        }

        if(actionHandled == false) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", action);
        }

        updateNotification();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
