/*
 * Drives push the way a device would, after the collection starts. runRequestedRegistration runs
 * the RegistrationIntentService that the app asked the system to start and waits until it stops
 * itself. The test then reads what reached the server's push registrations. deliverMessage
 * resolves the service that the manifest names for MESSAGING_EVENT and runs one start command on
 * it. shownNotification picks the notification on the push channel. The server is a per-test
 * @Rule, so pushRegistrations() starts empty and get(0) is always this test's own registration.
 */
package com.adobe.dps.viewer.push;

import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.nextStartedActivity;
import static com.adobe.dps.viewer.ViewerTestSupport.runStartedServices;
import static com.adobe.dps.viewer.ViewerTestSupport.tapInSettings;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Push from the app's start: the opt-in registers the install's token with the push endpoint, a
 * message shows a notification that opens the collection with that message, a failed registration
 * is retried once the network is back, an opt-out drops messages, and without Play services nothing
 * registers.
 * The test plays the device: it starts the services the app asks for and delivers messages as
 * the platform would (MESSAGING_EVENT to the service the manifest names).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** A server for each test, each with its own push registrations. */
    @Rule
    public final DemoServer server = new DemoServer();
    /**
     * The application that every helper uses for preferences, strings, system services and
     * broadcasts.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * The shadow makes isGooglePlayServicesAvailable return SUCCESS. Listing
     * com.google.android.gms.common as instrumented lets Robolectric apply that shadow to the
     * library class.
     */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void optInAtStartRegistersAndAMessageOpensTheCollection() throws Exception {
        // The controller is kept so that the notification's intent can later be handed to this
        // same running activity.
        ActivityController<CollectionActivity> collection = launch();

        // Nothing writes the push preference before launch here, so the app starts opted in and
        // must have asked for the registration service.
        assertTrue("registration requested at start", runRequestedRegistration());
        // The service has stopped, but the request may still be on its way to the server, so the
        // test polls until it arrives.
        waitFor("the push registration", () -> !server.pushRegistrations().isEmpty());
        String token = FirebaseInstanceId.getInstance().getToken();
        Map<String, Object> registration = server.pushRegistrations().get(0);
        assertEquals(token, registration.get("deviceToken"));
        assertEquals("demo", registration.get("x-tenant-id"));
        assertEquals("phone_android", registration.get("deviceSegment"));
        // The project number sent is the string resource fcm_defaultSenderId, not a fixed value.
        assertEquals(_app.getString(R.string.fcm_defaultSenderId), registration.get("androidProjectNumber"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global"));
        // Analytics receives the token separately from the server registration, so this is polled
        // too.
        waitFor("the push identifier in analytics", () -> token.equals(com.adobe.mobile.Config.getPushIdentifier()));

        // An untapped earlier message's tap must not be what the next notification opens.
        deliverMessage("The spring issue is out", "m-41");
        // Two messages arrive and neither is tapped; the checks below expect the later one,
        // "m-42", to be the one shown and opened.
        deliverMessage("A new issue is out", "m-42");
        // shownNotification keeps the last notification on the push channel, so with two messages
        // it returns the second one listed.
        Notification notification = shownNotification();
        assertNotNull("a notification is shown", notification);
        assertEquals(_app.getString(R.string.homeScreenTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new issue is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content PendingIntent starts the activity, which nextStartedActivity then
        // collects.
        notification.contentIntent.send();
        Intent opened = nextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), opened.getComponent().getClassName());
        // singleTop: the running collection gets it, paused around onNewIntent as on a device
        collection.pause().newIntent(opened).resume();
        // The running activity's intent must now be the tapped message's intent, not the launch
        // intent.
        Intent shown = collection.get().getIntent();
        assertEquals("A new issue is out", shown.getStringExtra("message"));
        assertEquals("push", shown.getStringExtra(DpsFcmListenerService.INTENT_SOURCE));
        // "m-42" was passed as adb_m_id in deliverMessage and comes back as a.push.payloadId,
        // which ties the hit to the tapped message.
        assertEquals("m-42", waitForHit("PushMessage").data.get("a.push.payloadId"));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void aFailedRegistrationIsRetriedWhenTheNetworkIsBack() throws Exception {
        launch();
        // The server is stopped before the registration runs, so the registration request fails.
        server.stop(); // the push endpoint is unreachable
        assertTrue(runRequestedRegistration());
        // The default here is true, so this passes only if the app explicitly stored false after
        // the failure.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean("pushTokenSentToServer", true));
        // The server comes back before the network change, so the retry that the change triggers
        // can reach it.
        server.restart();

        ConnectivityManager connectivity = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The test simulates losing the network and getting it back. Each broadcast is followed by
        // idling the main looper, so receivers see offline, then online, in that order.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        _app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        _app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The retry is again a started RegistrationIntentService, which is run the same way as at
        // start.
        assertTrue("registration requested again once online", runRequestedRegistration());
        waitFor("the push registration", () -> !server.pushRegistrations().isEmpty());
        // The failed attempt left no registration, so get(0) is the retry's registration.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushRegistrations().get(0).get("deviceToken"));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
    public void optedOutDropsMessagesUntilTheSettingsCheckboxOptsIn() throws Exception {
        // commit() writes synchronously before launch, so the app reads opted out from its first
        // start.
        PreferenceManager.getDefaultSharedPreferences(_app).edit()
                .putBoolean(_app.getString(R.string.pref_push_notification), false).commit();
        ActivityController<CollectionActivity> collection = launch();
        assertFalse("no registration while opted out", runRequestedRegistration());

        // While opted out, a delivered message must not produce a notification on the push
        // channel.
        deliverMessage("Not for you", "m-1");
        assertNull("no notification while opted out", shownNotification());

        // Tapping the settings checkbox opts in, and the app is expected to request registration
        // right away.
        tapInSettings(collection, _app.getString(R.string.pref_push_notification_title));
        assertTrue("registration requested by the checkbox", runRequestedRegistration());
        waitFor("the push registration", () -> !server.pushRegistrations().isEmpty());
        deliverMessage("Now for you", "m-2");
        // Only "m-2" can be shown here, since "m-1" produced no notification.
        assertEquals("Now for you", shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Without the shadow, GoogleApiAvailability reports Play services missing here, so the app
     * shows its dialog instead of registering.
     */
    @Test
    public void withoutPlayServicesNothingRegisters() {
        launch();
        assertFalse(runRequestedRegistration());
        // getLatestDialog is null when no dialog was ever shown, hence the null check before
        // isShowing.
        assertTrue("the Play services dialog is shown", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.pushRegistrations().isEmpty());
    }

    /**
     * Runs the registration service if the app asked the system to start it, as the system would,
     * and waits until it has finished. False when the app asked for none.
     */
    private boolean runRequestedRegistration() {
        // The result is null when the app started no RegistrationIntentService; that is the false
        // case.
        ServiceController<RegistrationIntentService> service = runStartedServices(RegistrationIntentService.class, null);
        if (service == null) {
            return false;
        }
        // The service calls stopSelf when its work is done, so isStoppedBySelf marks the end of
        // the registration attempt.
        waitFor("the registration to finish", () -> shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service completes its lifecycle before the next run of this helper.
        service.destroy();
        return true;
    }

    /** Delivers a push message to the service the manifest names for MESSAGING_EVENT. */
    @SuppressWarnings("unchecked")
    private void deliverMessage(String message, String messageId) throws ClassNotFoundException {
        // setPackage restricts resolution to this app's own services. The message and adb_m_id
        // extras are what the tests later see as the notification text and the analytics
        // payloadId.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(_app.getPackageName())
                .putExtra("from", "100000000000").putExtra("message", message).putExtra("adb_m_id", messageId);
        // The lookup goes through the manifest's intent filter, so a missing or renamed service
        // fails the assertion below.
        ResolveInfo receiver = _app.getPackageManager().resolveService(event, 0);
        assertNotNull("a service takes MESSAGING_EVENT", receiver);
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(receiver.serviceInfo.name);
        // One start command (flags 0, startId 1) handles the event. Idling afterwards runs any
        // work the service posted to the main thread, such as showing the notification.
        Robolectric.buildService(service, event).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push notification shown, or null. */
    private Notification shownNotification() {
        // Stays null when no notification has channel id "notification_channel_id". Each match
        // overwrites the previous one, so the last one in the manager's listing wins.
        Notification push = null;
        for (Notification shown : shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("notification_channel_id".equals(shown.getChannelId())) {
                push = shown;
            }
        }
        return push;
    }
}
