package com.adobe.dps.viewer.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Single app-wide owner of push state: the opt-in choice, the FCM token and whether a registration
 * attempt is running.
 */
@Singleton
public class PushService {
    @Inject
    SettingsService             _settingsService;
    @Inject
    AnalyticsTracker            _analyticsTracker;
    @Inject
    PreferencesService          _preferencesService;
    @Inject
    NetworkUtils                _networkUtils;
    @Inject
    HttpUtils                   _httpUtils;

    private boolean             _isReceiverRegistered = false;
    /**
     * True while a registration is started or has succeeded. It is reset on failure, on opt-out
     * and when Play services are missing, so a later call can try again.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
    private String              _pushToken = null;
    /**
     * Null means not checked yet. After the first check the result is cached for the life of the
     * process.
     */
    AtomicBoolean               _isPlayServiceAvailable = null;
    /**
     * Null until the stored preference is first applied by isUserOptedIn.
     */
    private Boolean             _isUserOptedIn = null;


    @Inject
    public PushService() {

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Preview apps and apps with push disabled never listen for registration results or
        // network changes.
        if(!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
            registerReceiver();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    private void registerAppWithFcm() {
        //Register the app to FCM
        if (_isInitialized.compareAndSet(false, true)) {
            // Start IntentService to register this application with FCM.
            if (isPlayServicesAvailable()) {
                Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(intent);
            } else {
                //We can't do initialization.
                _isInitialized.set(false);
            }
        }
    }

    private void registerReceiver() {
        // Registering the same receiver twice would deliver each result twice.
        if (!_isReceiverRegistered) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver, new IntentFilter("PushRegistrationComplete"));
            _isReceiverRegistered = true;
        }
    }

    /**
     * Retries the FCM registration once the device comes back online.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldState, newState;

            oldState = (NetworkInfo) change.getOldValue();
            newState = (NetworkInfo) change.getNewValue();

            // Only an offline-to-online change retries. For example, a switch between two
            // connected networks does not.
            if ((oldState == null || !oldState.isConnected()) && newState != null && newState.isConnected()) {
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with FCM.");
                //User has connected to the internet. Reinitialize the FCM service.
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };


    /**
     * Handles the end of a registration attempt: stops watching the network on success,
     * allows a new attempt on failure.
     */
    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // RegistrationIntentService writes this flag before it broadcasts, so this reads the
            // result of the attempt that just ended.
            boolean sentToken = sharedPreferences.getBoolean("pushTokenSentToServer", false);
            if (sentToken) {
                DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use fcm...");
                //Once we have sent the token, we don't need to observe the network change anymore.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            } else {
                // Lets the next network change or opt-in call start another attempt.
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending " +
                        "the fetched token to the server or subscribing to the PubSub topic.");
            }
        }

    };


    /**
     * @return true if we should be able to initialize the service. Otherwise, false.
     */
    public boolean isPlayServicesAvailable() {
        // Because the result is cached, a resolvable error shows the dialog at most once per
        // process. A user's fix is seen only in a new process.
        if (_isPlayServiceAvailable == null) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int resultCode = googleAPI.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            if (resultCode == ConnectionResult.SUCCESS) {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            } else {
                if (googleAPI.isUserResolvableError(resultCode)) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity != null) {
                        // 9000 is passed as the dialog's request code.
                        googleAPI.getErrorDialog(currentActivity, resultCode, 9000).show();
                    }

                } else {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    /**
     * @return true if the user has opted into push. Otherwise, false.
     */
    public synchronized boolean isUserOptedIn() {
        // The first call applies the stored preference, which may start registration.
        if (_isUserOptedIn == null) {
            this.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }
        return _isUserOptedIn;
    }

    /**
     * Set the user's push opt-in state. If userOptIn parameter is null, we default to opted in
     * when push is enabled and the app is not a preview.
     *
     * @param userOptIn the user's choice, or null for the default
     */
    public synchronized void setUserPushOptIn(Boolean userOptIn) {
        boolean enablePush;
        if (userOptIn == null) {
            //Default push opt in status.
            enablePush = !_settingsService.isPreview() && _settingsService.isPushEnabled();
        } else {
            enablePush = userOptIn.booleanValue();
        }

        // An unchanged choice does nothing more, except retry registration when opted in but not
        // yet initialized.
        if (_isUserOptedIn != null && _isUserOptedIn.booleanValue() == enablePush) {
            if (_isUserOptedIn && !_isInitialized.get()) {
                //The user is still opted in, but we still haven't been initialized Attempt initialization.
                registerAppWithFcm();
            }
            return;
        } else {
            _isUserOptedIn = enablePush;
        }
        if (!_isUserOptedIn) {
            userOptedOut();
        } else {
            registerAppWithFcm();
        }
    }

    /**
     * Sets the push identifier with the token.
     *
     * @param pushToken the FCM token, or null to clear it
     */
    public void setFcmToken(String pushToken) {
        // The analytics tracker receives the same value, including null on opt-out.
        _pushToken = pushToken;
        _analyticsTracker.setPushIdentifier(pushToken);
    }

    /**
     * Gets the push identifier
     *
     * @return the current FCM token, or null if none is set
     */
    public String getFcmToken() {
        return _pushToken;
    }

    /**
     * Stops the registration and clears the push token.
     */
    private void userOptedOut() {
        //Stop the RegistrationIntentService if it is running.
        Intent intent = new Intent(MainApplication.getAppContext(),RegistrationIntentService.class);
        // Stopping a service that is not running has no effect.
        MainApplication.getAppContext().stopService(intent);

        setFcmToken(null);
        //Set initialization to false so we can do it again.
        _isInitialized.set(false);


    }

    /**
     * Registers the device with the publication's RPS push endpoint.
     */
    public synchronized boolean registerAppWithRps(String token, String fcmProjectNumber) {
        boolean success = false;

        Publication publication = MainApplication.getPublication().getCurrent();
        String url = publication.getPushEndpointHref();
        // Without an endpoint no request is sent and the call reports failure.
        if (url == null || url.isEmpty()) {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            return false;
        }

        ResponseBody body = null;

        try {
            // userEntitlementId is a new random UUID on every call, so repeated registrations send
            // different values.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("deviceToken", token)                            // push token
                    .add("deviceSegment", _settingsService.getSegmentName())
                    .add("deviceDimension", getScreenDimension())         // screen dim
                    .add("userEntitlementId", UUID.randomUUID().toString())    // random id
                    .add("applicationVersion", MainApplication.getViewerVersion())// viewer version
                    .add("osVersion", Build.VERSION.RELEASE)              // android os
                    .add("androidProjectNumber", fcmProjectNumber)     // FCM sender id
                    .add("androidModelNumber", Build.MODEL);              // device model

            String RPSDeviceId = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android id is sent only when the system returns one.
            if (RPSDeviceId != null) {
                formBuilder.add("androidId", RPSDeviceId);
            }

            Request request = _httpUtils.createRequestBuilder()
                    .url(url)
                    .post(formBuilder.build())
                    .build();

            String projectId = _settingsService.getProjectId();
            // The headers are added on top of whatever createRequestBuilder already set.
            request = request.newBuilder()
                    .addHeader("x-tenant-id", projectId)
                    .addHeader("x-notification-client-id", "pb")
                    .build();

            // execute() blocks until the response arrives, so this must run off the main thread,
            // as it does in RegistrationIntentService.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            body = response.body();
            if (!response.isSuccessful()) {
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + body.string());
            } else {
                success = true;
            }

        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
        } finally {
            // Closing here releases the response in every path, including after body.string() has
            // read it for the log.
            if (body != null) {
                body.close();
            }
        }

        // False on a missing endpoint, a non-2xx response or any exception.
        return success;
    }

    /**
     * Gets the devices screen dimensions
     *
     * @return String with screen dimensions.
     */
    private String getScreenDimension() {
        Point size = new Point();
        // Uses the current activity's window manager if there is one, otherwise the application's.
        final Activity currentActivity = MainApplication.getCurrentActivity();
        WindowManager windowManager = currentActivity != null ? currentActivity.getWindowManager()
                : (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

        String dimension;
        // The longer side always comes first. For example, 1080 wide by 1920 high and 1920 wide by
        // 1080 high both give "1920x1080".
        if (width > height) {
            dimension = Integer.toString(width) + "x" + Integer.toString(height);
        } else {
            dimension = Integer.toString(height) + "x" + Integer.toString(width);
        }

        return dimension;
    }
}
