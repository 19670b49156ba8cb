/*
 * Drives the proofing service through its enable and disable intents, sent as other apps would
 * send them. It checks the service's foreground notification, its registration with the network
 * service discovery manager and its line-based TCP answers. A question is one line sent to the
 * registered port on this machine, and its answer is the one line read back, asked either once per
 * connection or several times in turn over a single connection. The disable intent must unregister
 * the service, stop it and close the port.
 */
package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.proofing.ProofingService;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Proofing: the enable intent starts the proofing service, which shows its notification, makes the
 * device findable on the network (NSD) and answers a proofing tool's questions over TCP; the
 * disable intent stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofingTest {
    /**
     * Both tests sign in against this shared demo server before starting the service.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void enableStartsTheFindableServiceThatAnswersOverTcpAndDisableStopsIt() throws Exception {
        PreflightScreens.setUpDevice();
        PreflightScreens.launchAndSignIn();

        // The system hands the intent to the service the manifest names for it.
        ServiceController<ProofingService> service = start(null, new Intent("dps.action.ENABLE_PROOFING"));
        assertEquals(40083, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Proofing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("This device can be found for proofing.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NsdManager nsd = (NsdManager) PreflightScreens.app().getSystemService(Context.NSD_SERVICE);
        // The shadow gives the listener registered for a service with the name and type built by
        // proofingService, and null if none was registered.
        NsdManager.RegistrationListener registration = shadowOf(nsd).getRegistrationListener(proofingService());
        assertNotNull("the proofing service is registered on the network", registration);
        // The port is taken from what was registered, so the test connects wherever the service
        // chose to listen.
        int port = shadowOf(nsd).getRegisteredServiceInfo(registration).getPort();
        assertEquals("Robolectric", ask(port, "getDeviceName"));
        // The expected account answer is read from the same stub sign-in account file that
        // PreflightScreens reads for the producer's email.
        String adobeId = new JSONObject(PreflightScreens.read(Paths.get("stubs/data/signin_account.json"))).getString("adobeId");
        assertEquals(adobeId, ask(port, "getAccount"));

        // Passing the running controller sends the disable command to the same service instance
        // instead of creating a new one.
        start(service, new Intent("dps.action.DISABLE_PROOFING"));
        assertNull("unregistered", shadowOf(nsd).getRegistrationListener(proofingService()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Once the listening socket is closed, a connection to the port is refused and throws
        // ConnectException.
        assertThrows("the port is closed", ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    /** A proofing tool asks its questions one after another over one connection, and each is answered. */
    @Test
    public void answersEveryQuestionAskedOverOneConnection() throws Exception {
        PreflightScreens.setUpDevice();
        PreflightScreens.launchAndSignIn();
        ServiceController<ProofingService> service = start(null, new Intent("dps.action.ENABLE_PROOFING"));
        NsdManager nsd = (NsdManager) PreflightScreens.app().getSystemService(Context.NSD_SERVICE);
        int port = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(proofingService())).getPort();
        String adobeId = new JSONObject(PreflightScreens.read(Paths.get("stubs/data/signin_account.json"))).getString("adobeId");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A ten-second read timeout makes a missing answer fail the test instead of hanging
            // it.
            socket.setSoTimeout(10000);
            // Auto-flush sends each println at once, so the service has the question before the
            // test waits for its answer.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("getDeviceName");
            assertEquals("Robolectric", in.readLine());
            out.println("getAccount");
            assertEquals(adobeId, in.readLine());
        }
        // Disabling at the end stops the service and releases its port and registration.
        start(service, new Intent("dps.action.DISABLE_PROOFING"));
    }

    /** Sends the intent as another app would, and runs the service it resolves to. */
    private static ServiceController<ProofingService> start(ServiceController<ProofingService> running, Intent intent) {
        // Setting the package makes the intent explicit to this app, and Robolectric then records
        // the start instead of running the service.
        PreflightScreens.app().startService(intent.setPackage(PreflightScreens.app().getPackageName()));
        Intent sent = shadowOf(PreflightScreens.app()).getNextStartedService();
        // Resolving the intent through the package manager checks that the manifest routes this
        // action to ProofingService.
        assertEquals(ProofingService.class.getName(),
                PreflightScreens.app().getPackageManager().resolveService(sent, 0).serviceInfo.name);
        // A service is built and created only when none is running; startCommand delivers the
        // intent with flags 0 and start id 1.
        ServiceController<ProofingService> service = running != null ? running : Robolectric.buildService(ProofingService.class, sent).create();
        return service.withIntent(sent).startCommand(0, 1);
    }

    /**
     * The name and type under which the service must be registered, used as the key for the
     * shadow's lookups.
     */
    private static NsdServiceInfo proofingService() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("DPS Preflight");
        info.setServiceType("_http._tcp.");
        return info;
    }

    /** One question over TCP on this machine, as a proofing tool asks it. */
    private static String ask(int port, String command) throws IOException {
        // Each question opens its own connection with a ten-second read timeout, and readLine
        // returns null if the service closes without answering.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            new PrintWriter(socket.getOutputStream(), true).println(command);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
