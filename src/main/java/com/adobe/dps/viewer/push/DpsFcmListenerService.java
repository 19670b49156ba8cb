/*
 * Receives FCM callbacks. A new token restarts the registration service. Each incoming data
 * message becomes a high-importance notification when the user has opted in through the shared
 * PushService. The notification opens CollectionActivity with all the message data plus a
 * push-source marker. PushService is injected from the application graph in the constructor,
 * before any callback runs. Exceptions while handling a message are caught and printed, so a bad
 * payload does not propagate out of the callback.
 */
package com.adobe.dps.viewer.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.pinning.PinNotificationService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import javax.inject.Inject;

public class DpsFcmListenerService extends FirebaseMessagingService {

    /**
     * Extra key and value added to each notification intent, so the opened activity can tell it
     * was launched from a push.
     */
    public static String INTENT_SOURCE = "dpsIntentSource";
    public static String PUSH = "push";

    @Inject
    PushService _pushService;

    public DpsFcmListenerService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        DpsLog.d(DpsLogCategory.PUSH, "newToken " + token);

        // The token argument is only logged; RegistrationIntentService fetches the current token
        // itself and sends it to RPS.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        try {
            String msg = message.getData().get("message");
            String adb_m_id = message.getData().get("adb_m_id");

            DpsLog.d(DpsLogCategory.PUSH, "Message: %s", msg);
            DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adb_m_id);

            Map<String, String> data = message.getData();

            // The check comes after logging, so dropped messages still show up in the log. The
            // first call may make PushService load the stored opt-in and start FCM registration.
            if(!_pushService.isUserOptedIn()) {
                return;
            }

            sendNotification(msg, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String message, Map<String, String> data ) {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();

        for (String key: data.keySet() ) {
            bundle.putString(key, data.get(key));
        }
        // Put after the loop so that it overrides any data entry with the same key.
        bundle.putString(INTENT_SOURCE, PUSH);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, whose extras are replaced by the latest message's. FLAG_ONE_SHOT lets it
        // fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "notification_channel_id";

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, PinNotificationService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_announcement_white)
                        .setContentTitle(getString(R.string.homeScreenTitle))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // The id is fixed at 0, so a new message replaces the previous notification instead of
        // stacking beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
