package com.adobe.dps.viewer.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Each registration runs on the IntentService worker thread, so the token fetch and the blocking
 * RPS call stay off the main thread.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Topics subscribed after each token is sent.
     */
    private final static String[]   TOPICS = new String[]{"global"};

    @Inject
    PushService                     _pushService;
    @Inject
    SettingsService             _settingsService;


    public RegistrationIntentService() {
        // The name labels the worker thread.
        super("RegIntentService");
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the app-wide push setting is checked here, not the user's opt-in.
        if(!_settingsService.isPushEnabled()) {
            return;
        }
        
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            DpsLog.i(DpsLogCategory.PUSH, "FCM Registration Token: %s", token);
            // The token is stored and sent before topics are subscribed. A failed RPS registration
            // throws too, so the attempt is marked as failed and retried later.
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // Record that the token has been sent to the server.
            sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
        } catch (Exception e) {
            DpsLog.d(DpsLogCategory.PUSH, e,  "Failed to complete token refresh");

            // Mark the token as not sent so that registration is attempted again later.
            sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
        }

        // Notify PushService that the registration attempt has finished.
        Intent registrationComplete = new Intent("PushRegistrationComplete");
        // The broadcast is sent on both success and failure, so PushService always learns that the
        // attempt ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

    /**
     * Stores the token and registers the device with the RPS push endpoint.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) throws IOException {
        // The token is stored before the RPS call, so getFcmToken returns it even when that call
        // fails.
        _pushService.setFcmToken(token);
        if (!_pushService.registerAppWithRps(token, getString(R.string.fcm_defaultSenderId))) {
            throw new IOException("RPS registration failed");
        }
    }

    /**
     * Subscribe to the FCM topics defined by the TOPICS constant.
     *
     * @param token FCM token
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
            pubSub.subscribeToTopic(topic);
        }
    }

}
