/*
 * Drives the viewer's drawer sign-in and sign-out under Robolectric, using one server shared by
 * the whole class whose data each test restores first. The native test takes the AuthDialog form
 * through its two empty-field messages, a rejected password and a success. It then relaunches to
 * check that the stored device id and the sign-in are kept, and signs out. The web test switches
 * the project's recommended integrator to web, plays the browser's part with submitWebForm and
 * hands the resulting redirect to the WebView's client. The other tests cover signing in offline
 * and signing out while the publication data is missing.
 */
package com.adobe.dps.viewer.auth;

import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.setConnected;
import static com.adobe.dps.viewer.ViewerTestSupport.texts;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.PROJECT;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.PASSWORD;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.READER;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.dialog;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.drawerSignInItem;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.entitlementService;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.openArticle;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.paywall;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.submitSignIn;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.tapDrawerSignIn;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.entitlement.AccountTestSupport;
import com.adobe.dps.viewer.entitlement.EntitlementService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signing in and out from the app's drawer against the stand-in entitlement service: the native
 * form, the web form the project's integrator can ask for, and what happens without a network,
 * with a failing service or with credentials the service does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * As a class rule, one server starts before the first test and outlives each one, so any
     * change a test makes to its data must be undone before the next test.
     */
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        // Runs before every test so that edits and removals made earlier, such as switching the
        // integrator to web or deleting publication.json, do not carry over.
        server.restoreData();
    }

    @Test
    public void nativeSignInFromTheDrawer() throws Exception {
        CollectionActivity activity = launch().get();
        openArticle(activity, "Premium Story");
        // The article starts behind a paywall, and the sign-in below is what must unlock it.
        assertNotNull(paywall(activity));

        tapDrawerSignIn(activity);
        // The form is read from the dialog window's decor view because a dialog's views live in
        // their own window, outside the activity's hierarchy.
        View form = dialog(activity, "AuthDialog").getDialog().getWindow().getDecorView();
        // Tapping the positive button with both fields empty shows the first rule: the ID is asked
        // for before the password.
        form.findViewById(R.id.auth_button_positive).performClick();
        assertTrue(texts(form).contains("Please enter your ID."));
        submitSignIn(form, READER, "");
        assertTrue(texts(form).contains("Please enter your password."));
        submitSignIn(form, READER, "not-the-password");
        // A wrong password needs an answer from the service, so its error is awaited over frames
        // rather than asserted at once.
        waitForFrames(activity, "the wrong credentials' error", () -> texts(form).contains("The ID or password is incorrect."));
        assertFalse(entitlementService().isAuthenticated());

        submitSignIn(form, READER, PASSWORD);
        // Success shows as the AuthDialog fragment going away, after which the paywalled article
        // must show its content.
        waitForFrames(activity, "the sign-in dialog to close", () -> activity.getFragmentManager().findFragmentByTag("AuthDialog") == null);
        waitForContent(activity, "Premium Story");
        // The drawer item's label is the sign-in state the user sees, and the later steps read it
        // the same way.
        assertEquals("Sign Out", drawerSignInItem(activity).getText().toString());

        // The next launch keeps the device and its sign-in: the service still lists the association.
        String deviceId = deviceId();
        activity.finish();
        CollectionActivity next = launch().get();
        // Asking the service for the project again means isAuthenticated reflects what the server
        // still lists for this device, not only what was kept locally.
        entitlementService().refreshProjectInfo();
        assertTrue(entitlementService().isAuthenticated());
        // An unchanged device id shows that the relaunch reused the stored one instead of
        // registering a new device.
        assertEquals(deviceId, deviceId());
        assertEquals("Sign Out", drawerSignInItem(next).getText().toString());

        // Tapping the item while signed in signs out; the label flipping back to Sign In marks the
        // end, and the paywall must return.
        tapDrawerSignIn(next);
        waitForFrames(next, "the drawer to offer signing in", () -> "Sign In".contentEquals(drawerSignInItem(next).getText()));
        entitlementService().refreshProjectInfo();
        assertFalse(entitlementService().isAuthenticated());
        openArticle(next, "Premium Story");
        assertNotNull(paywall(next));
    }

    @Test
    public void webSignInWhenTheIntegratorAsksForIt() throws Exception {
        // The edit swaps the project's recommended integrator from native to web, which decides
        // which sign-in form the drawer opens.
        server.edit(PROJECT, "\"recommendedIntegrator\": \"native\"", "\"recommendedIntegrator\": \"web\"");
        CollectionActivity activity = launch().get();
        // Waits until the app has read the edited project; a tap before that could still open the
        // native form.
        waitForFrames(activity, "the web integrator", () -> entitlementService().isAuthenticationUsingWebView());

        tapDrawerSignIn(activity);
        // Under Robolectric the WebView fetches nothing itself, so the last URL it was told to
        // load is fetched here by submitWebForm.
        WebView page = dialog(activity, "WebViewAuthenticationFragment").getView().findViewById(R.id.authentication_view);
        String redirect = submitWebForm(shadowOf(page).getLastLoadedUrl(), READER, PASSWORD);
        assertTrue(redirect, redirect.startsWith("aemm://auth"));
        // Handing the redirect to the page's WebViewClient does what a real WebView would do on
        // following it, and lets the app finish the sign-in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);

        waitForFrames(activity, "the web form to close", () -> activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment") == null);
        waitForFrames(activity, "the drawer to offer signing out", () -> "Sign Out".contentEquals(drawerSignInItem(activity).getText()));
        openArticle(activity, "Premium Story");
        waitForContent(activity, "Premium Story");
    }

    @Test
    public void signingInNeedsTheNetwork() throws Exception {
        CollectionActivity activity = launch().get();
        // Going offline only after launch means the app already has its project data but no
        // connection when the form opens.
        setConnected(false);
        tapDrawerSignIn(activity);
        View form = dialog(activity, "AuthDialog").getDialog().getWindow().getDecorView();
        assertTrue(texts(form).contains("No network connection. Connect to the Internet to sign in."));
        submitSignIn(form, READER, PASSWORD);
        // A second of frames gives a sign-in request time to start; no AuthProgressDialog
        // afterwards shows that none was started.
        frames(activity, 1000);
        assertNull(activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
        assertFalse(entitlementService().isAuthenticated());
        // The dialog is dismissed so that the drawer tap below starts from a clean screen.
        dialog(activity, "AuthDialog").dismiss();

        // The web form is not even opened offline: an alert says why.
        server.edit(PROJECT, "\"recommendedIntegrator\": \"native\"", "\"recommendedIntegrator\": \"web\"");
        // The connection comes back only long enough to refresh the project, so the app learns of
        // the web integrator and is offline again for the tap.
        setConnected(true);
        entitlementService().refreshProjectInfo();
        setConnected(false);
        tapDrawerSignIn(activity);
        assertNull(activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment"));
        // getLatestDialog returns the last dialog shown, here the offline alert raised in place of
        // the web form.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No network connection. Connect to the Internet to sign in."));
    }

    @Test
    public void signingOutWhileTheServiceFailsSignsOutAtOnceAndLater() throws Exception {
        CollectionActivity activity = launch().get();
        EntitlementService service = entitlementService();
        // authenticate is called directly, bypassing the form, and only once the project reports
        // that sign-in is enabled.
        waitForFrames(activity, "the project's sign-in", service::isAuthenticationEnabled);
        assertTrue(service.authenticate(READER, PASSWORD, null));
        // Refreshing the one-week pass grants it to the signed-in account on this device before
        // the service starts failing.
        service.refreshEntitlements(Collections.singletonList("demo.pass.one.week"));
        assertTrue(AccountTestSupport.owns("demo.pass.one.week"));

        // With the publication's data gone the service cannot answer, yet the drawer tap below
        // must still sign out.
        server.remove("publications/demo/publication.json");
        tapDrawerSignIn(activity);
        // The sign-out does not wait on the service: local state changes although no request can
        // succeed.
        waitForFrames(activity, "the sign-out", () -> !service.isAuthenticated());
        assertEquals("Sign In", drawerSignInItem(activity).getText().toString());
        assertNull("the account's entitlement goes with it",
                service.getExistingEntitlement(Collections.singletonList("demo.pass.one.week"), true));

        // Once the service answers again, the queued sign-out reaches it before anything else: the
        // account's products are no longer granted to this device.
        server.restoreData();
        service.refreshEntitlements(Collections.singletonList("demo.pass.one.week"));
        assertFalse(AccountTestSupport.owns("demo.pass.one.week"));
        // The refresh must not bring the account back either.
        assertFalse(service.isAuthenticated());
    }

    private static String deviceId() {
        // Reads the device id kept in the private EntitlementPrefs2 preferences; the result is
        // null when no id has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE)
                .getString("deviceId", null);
    }

    /**
     * What the browser does with the sign-in page: loads it, fills in its form and posts it (with
     * the form's hidden fields), and is sent on to the app's redirect, which is returned.
     */
    private static String submitWebForm(String pageUrl, String email, String password) throws IOException {
        String page = read(open(pageUrl));
        // The regex expects exactly this attribute order and quoting; a form written any other way
        // makes the assertion below fail.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue("a form on " + pageUrl, action.find());
        // Credentials are URL-encoded so that characters such as & or = in them cannot split the
        // body into extra fields.
        StringBuilder form = new StringBuilder("email=" + encode(email) + "&password=" + encode(password));
        // Hidden fields are carried over in page order, and the HTML &amp; entity in a value is
        // turned back into & before encoding, so a=1&amp;b=2 is sent as a%3D1%26b%3D2.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(encode(hidden.group(2).replace("&amp;", "&")));
        }
        // The action may be relative, so it is resolved against the page's URL: an action starting
        // with / keeps the page's scheme, host and port and replaces its path.
        HttpURLConnection post = open(new URL(new URL(pageUrl), action.group(1)).toString());
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // open turns off redirect following, so the 302 itself arrives here and its Location
        // header, the app's redirect, is returned.
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 302 pointing at the app's own scheme is handed back to the caller
        // instead of being followed.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    private static String encode(String s) throws IOException {
        // Uses form encoding, so a space becomes + and @ becomes %40.
        return URLEncoder.encode(s, "UTF-8");
    }
}
