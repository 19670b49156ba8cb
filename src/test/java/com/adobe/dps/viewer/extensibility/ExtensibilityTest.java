/*
 * Drives the five Cordova plugins the way an article page's JavaScript would: each test launches
 * the collection, opens an HTML article, takes the plugin manager of its web view and calls
 * execute on a plugin with a JSON argument array. Each call gets an Answers callback that records
 * every result the plugin sends. The test then waits for the result that closes the callback and
 * reads its JSON payload or its numeric error code. Where the reader takes part (the sign-in form,
 * the store's purchase screen, the saving service), the test drives the activity or the started
 * services between the call and the wait. All tests share the one DemoServer class rule.
 */
package com.adobe.dps.viewer.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.pinning.PinNotificationService;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.webview.DpsSystemWebView;
import com.adobe.dps.viewer.webview.HtmlArticles;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The extensibility API: the five Cordova plugins answering the JavaScript of a trusted HTML
 * article, reached through the plugin manager of the web view the app built for it; then their
 * argument checks, rate limits and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensibilityTest {
    /**
     * As a class rule the server is set up once before the first test and torn down after the
     * last, so every test in the class shares it.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    /** The answers a plugin sends to one call's callback, as Cordova would pass them to the page. */
    private static final class Answers extends CallbackContext {
        /**
         * Copy-on-write lets the test thread iterate the list while a plugin appends from another
         * thread, without a ConcurrentModificationException.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Answers() {
            // No web view is given, and none is needed: every answer reaches sendPluginResult,
            // which is overridden below to keep the result instead of delivering it.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Every result is kept in arrival order, progress answers that keep the callback
            // included, so tests can look at interim updates such as a save's 0% answer.
            results.add(result);
        }

        /**
         * Waits for the answer that closes the callback (Cordova's page drops any answer after it)
         * and returns it.
         */
        PluginResult last() {
            // If the plugin only ever sends answers that keep the callback, this waits until
            // waitFor gives up.
            ViewerTestSupport.waitFor("the plugin's answer", () -> closing() != null);
            return closing();
        }

        private PluginResult closing() {
            // The first result without keepCallback is the closing one; any later answer is not
            // seen here and is caught by failedWith's size check instead.
            for (PluginResult result : results) {
                if (!result.getKeepCallback()) {
                    return result;
                }
            }
            return null;
        }

        JSONObject object() throws Exception {
            PluginResult result = last();
            // getStatus returns an int, hence the comparison with the enum's ordinal; the message
            // is the assertion text, so a failure shows the error code or JSON that came back.
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            return new JSONObject(result.getMessage());
        }

        JSONArray array() throws Exception {
            PluginResult result = last();
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            return new JSONArray(result.getMessage());
        }

        /** The call failed with the code, its only answer. */
        void failedWith(int code) {
            PluginResult result = last();
            // The pause gives a late extra answer time to arrive, so the next line can require
            // that the closing error was the call's only answer, with no progress answer before it
            // and nothing after it.
            ViewerTestSupport.pause(100);
            assertEquals(Arrays.asList(result), results);
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // The code travels as the message string: code 10 is expected as "10".
            assertEquals(Integer.toString(code), result.getMessage());
        }

        void ok() {
            PluginResult result = last();
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        }
    }

    /**
     * Cordova's execute returns false for an action the plugin does not know, so the assertion
     * catches misspelled actions. The varargs become the argument array as given, so a nested
     * JSONArray stays one argument. The answers are returned without waiting, because plugins may
     * answer later.
     */
    private static Answers call(PluginManager plugins, String service, String action, Object... args) throws Exception {
        Answers answers = new Answers();
        assertTrue(service + "." + action, plugins.getPlugin(service).execute(action, new JSONArray(Arrays.asList(args)), answers));
        return answers;
    }

    /** The launcher, the trusted Links article's card, and the plugins of its web view. */
    private static PluginManager openLinks(CollectionActivity activity) throws Exception {
        return HtmlArticles.pluginManager(HtmlArticles.openLinks(activity));
    }

    // ---- one test per plugin -------------------------------------------------------------------

    @Test
    public void theApplicationAndDevicePluginsAnswerTheirInfo() throws Exception {
        // Only reads are made here, so no reader action is needed between call and wait.
        PluginManager plugins = openLinks(ViewerTestSupport.launch().get());

        JSONObject info = call(plugins, "CQMApplication", "getApplicationInfo").object();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), info.getString("id"));
        assertEquals(MainApplication.getViewerVersion(), info.getString("runtimeVersion"));
        assertTrue(info.getBoolean("isSocialSharingEnabled"));
        assertTrue(info.getBoolean("isAppSearchEnabled"));

        // The watch answers at once with a single NO_RESULT that keeps the callback open for later
        // updates; last() would wait forever on it, so the results are read directly.
        Answers watch = call(plugins, "CQMApplication", "watchApplicationInfo");
        assertEquals(1, watch.results.size());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), watch.results.get(0).getStatus());
        assertTrue(watch.results.get(0).getKeepCallback());
        // getDeviceInfo belongs to CQMDevice; asking CQMApplication for it makes execute return
        // false instead of sending an error answer.
        assertFalse(plugins.getPlugin("CQMApplication").execute("getDeviceInfo", new JSONArray(), new Answers()));

        assertEquals("Phone", call(plugins, "CQMDevice", "getDeviceInfo").object().getString("class"));
    }

    @Test
    public void theUserPluginSignsTheReaderInAndOutAndTellsTheWatcher() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        PluginManager plugins = openLinks(activity);
        // The watch is registered before signing in so that it records both the sign-in and the
        // sign-out updates.
        Answers watch = call(plugins, "CQMUser", "watchUserInfo");
        assertFalse(call(plugins, "CQMUser", "getUserInfo").object().getBoolean("isAuthenticated"));

        // The sign-in form; the reader signs in there.
        call(plugins, "CQMUser", "launchSignInUX").ok();
        // launchSignInUX answers OK once the form is shown; the form is the dialog fragment under
        // the "AuthDialog" tag.
        DialogFragment form = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        View dialog = form.getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText("reader-pass");
        // The sign-in completes after the click, so the test waits for the watcher's update rather
        // than for an answer.
        dialog.findViewById(R.id.auth_button_positive).performClick();
        ViewerTestSupport.waitFor("the watcher to hear of the sign-in", () -> watched(watch, "isAuthenticated", "true") != null);
        // The token is taken from the watcher's update and must match what getUserInfo reports,
        // then it is reused below to sign in again.
        String token = watched(watch, "isAuthenticated", "true").getString("authToken");
        JSONObject user = call(plugins, "CQMUser", "getUserInfo").object();
        assertTrue(user.getBoolean("isAuthenticated"));
        assertEquals(token, user.getString("authToken"));
        call(plugins, "CQMUser", "refreshSignIn").ok();

        // Signing out is answered once the reader is out.
        call(plugins, "CQMUser", "signOut").ok();
        // No wait here: the watcher's false update is expected to be in place by the time
        // signOut's answer has arrived.
        assertNotNull(watched(watch, "isAuthenticated", "false"));
        assertFalse(call(plugins, "CQMUser", "getUserInfo").object().getBoolean("isAuthenticated"));
        // The sign-out's own refresh of the account ends first: its answer from before the new
        // sign-in would undo it.
        ViewerTestSupport.waitForBackgroundWork(10000);

        // The page signs the reader in again with the token.
        call(plugins, "CQMUser", "setAuthToken", token).ok();
        // The same token from the first sign-in is enough to authenticate again without the form.
        assertTrue(call(plugins, "CQMUser", "getUserInfo").object().getBoolean("isAuthenticated"));
    }

    /** The first update the watcher got with the value, or null. */
    private static JSONObject watched(Answers watch, String key, String value) {
        // Every recorded result is scanned, including the watch's first answer, whose message is
        // not a JSON object and throws.
        for (PluginResult result : watch.results) {
            try {
                JSONObject update = new JSONObject(result.getMessage());
                // optString turns a boolean true into "true", so string values match booleans.
                if (value.equals(update.optString(key))) {
                    // An update must keep the callback open, or the page would stop hearing later
                    // changes.
                    assertTrue(result.getKeepCallback());
                    return update;
                }
            } catch (Exception notAnUpdate) {
                // the watch's first answer: no result yet
            }
        }
        return null;
    }

    @Test
    public void theEntitlementPluginListsTheOffersAndBuysOne() throws Exception {
        // The billing helper is taken before launch; the test plays the store through it later.
        InAppBillingServiceStandIn billing = ViewerTestSupport.billing();
        CollectionActivity activity = ViewerTestSupport.launch().get();
        PluginManager plugins = openLinks(activity);

        // "home" is the collection whose offers are listed; the product ids must come in exactly
        // this order.
        JSONArray offers = call(plugins, "CQMEntitlement", "getOffers", "home").array();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            ids.add(offers.getJSONObject(i).getString("productId"));
        }
        assertEquals(Arrays.asList("demo.issue.spring", "demo.pass.one.week"), ids);
        JSONObject spring = offers.getJSONObject(0);
        assertEquals("Spring Issue", spring.getString("label"));
        assertEquals("$2.99", spring.getString("price"));
        assertFalse(spring.getBoolean("isFree"));

        // The reader pays in the store's purchase screen.
        Answers purchase = call(plugins, "CQMEntitlement", "purchaseOffer", "demo.issue.spring");
        // purchaseOffer starts the store's screen for a result and stays unanswered until that
        // result comes back.
        ShadowActivity.IntentForResult screen = purchaseScreen(activity);
        assertEquals("demo.issue.spring", screen.intent.getStringExtra("productId"));
        // Recording the purchase first is what makes the buy answer a paid one;
        // theEntitlementPluginsErrors skips this step and the purchase fails with 71.
        billing.recordPurchase("demo.issue.spring");
        InAppBillingServiceStandIn.BuyResult paid = billing.answerBuyIntent(screen.intent);
        shadowOf(activity).receiveResult(screen.intent, paid.resultCode, paid.data);
        purchase.ok();

        JSONObject subscription = call(plugins, "CQMEntitlement", "getSubscriptionInfo").object();
        // The demo content has no subscription offers, yet the state is still reported as an
        // object.
        assertEquals(0, subscription.getJSONArray("subscriptionOffers").length());
        assertTrue(subscription.get("subscriptionState") instanceof JSONObject);
    }

    private static ShadowActivity.IntentForResult purchaseScreen(CollectionActivity activity) {
        // The one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals; the first intent found ends the wait.
        ShadowActivity.IntentForResult[] screen = {null};
        ViewerTestSupport.waitFor("the store's purchase screen", () -> (screen[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return screen[0];
    }

    @Test
    public void theContextPluginPlacesTheArticleAndLooksUpEntities() throws Exception {
        PluginManager plugins = openLinks(ViewerTestSupport.launch().get());

        JSONObject info = call(plugins, "CQMContext", "getInfo").object();
        assertEquals("article", info.getString("type"));
        assertEquals("urn:demo:article:links", info.getJSONObject("entity").getString("id"));
        assertEquals("Links and Scripts", info.getJSONObject("entity").getJSONObject("metadata").getString("title"));
        assertEquals("urn:demo:view:more", info.getJSONObject("collection").getString("id"));
        assertEquals("urn:demo:article:inside", info.getJSONObject("previousEntity").getString("id"));
        JSONObject location = call(plugins, "CQMContext", "getContentLocation").object();
        // The Links article is a single page, reported as page 0 of 1.
        assertEquals(0, location.getInt("pageNumber"));
        assertEquals(1, location.getInt("totalPageCount"));

        // getEntity takes the entity's name, its type and a boolean flag.
        JSONObject welcome = call(plugins, "CQMContext", "getEntity", "welcome", "article", false).object();
        assertEquals("Welcome", welcome.getJSONObject("metadata").getString("title"));
        // rootPath is a file URI, pointing into local storage.
        assertEquals("file", Uri.parse(welcome.getString("rootPath")).getScheme());

        // The collection's children, by its id, version and visibility hash.
        JSONObject more = call(plugins, "CQMContext", "getEntity", "more", "view", false).object();
        JSONObject metadata = more.getJSONObject("metadata");
        // getChildren needs the collection's id, version and visibility hash; opt gives null when
        // the metadata has no hash, and that null is passed on as the third argument.
        JSONObject children = call(plugins, "CQMContext", "getChildren", more.getString("id"), metadata.getString("version"),
                metadata.opt("visibilityHash")).object();
        assertEquals("urn:demo:article:inside", children.getJSONArray("entities").getJSONObject(0).getString("id"));
        assertEquals("urn:demo:article:links", children.getJSONArray("entities").getJSONObject(1).getString("id"));
        assertFalse(children.getBoolean("hasNextPage"));
        // getNextPage, called with the same arguments, answers with as many entities as
        // getChildren, even though hasNextPage is false.
        assertEquals(children.getJSONArray("entities").length(), call(plugins, "CQMContext", "getNextPage", more.getString("id"),
                metadata.getString("version"), metadata.opt("visibilityHash")).object().getJSONArray("entities").length());

        // getEntitlementInfo takes one argument: an array of [type, name] pairs, here a single
        // pair.
        JSONArray entitled = call(plugins, "CQMContext", "getEntitlementInfo", new JSONArray("[[\"collection\", \"home\"]]")).array();
        assertEquals("home", entitled.getJSONObject(0).getString("entityName"));
        assertFalse(entitled.getJSONObject(0).getBoolean("isEntitled"));

        // The thumbnail comes back as the URI string of a file, which must exist and be non-empty.
        String thumbnail = call(plugins, "CQMContext", "getThumbnailImage", 100, 100, "urn:demo:article:welcome").last().getStrMessage();
        assertTrue(thumbnail, new File(Uri.parse(thumbnail).getPath()).length() > 0);
    }

    @Test
    public void theContextPluginSavesAndArchivesACollection() throws Exception {
        // The purchase is recorded before launch; in the test above, without it, "home" reports
        // isEntitled false.
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        CollectionActivity activity = ViewerTestSupport.launch().get();
        PluginManager plugins = openLinks(activity);
        JSONObject status = call(plugins, "CQMContext", "getEntityStatus", "home", "collection").object();
        assertTrue(status.getBoolean("isSavable"));
        assertEquals(0, status.getInt("downloadState"));

        Answers save = call(plugins, "CQMContext", "saveEntity", "home", "collection", false);
        // The controller is kept in an array so the lambda can hand it back to the next poll.
        ServiceController<PinNotificationService>[] service = new ServiceController[1];
        ViewerTestSupport.waitFor("the saving to end", () -> {
            // Each poll runs the services started so far and passes back the controller from the
            // previous poll; the wait ends once save has a closing answer.
            service[0] = ViewerTestSupport.runStartedServices(PinNotificationService.class, service[0]);
            return save.results.stream().anyMatch(result -> !result.getKeepCallback());
        });
        JSONObject saved = save.object();
        assertEquals(100, saved.getInt("downloadPercent"));
        assertEquals("urn:demo:view:home", saved.getJSONObject("rawEntity").getString("id"));
        // The first answer is a 0% progress update that keeps the callback open; the closing one
        // reports 100%.
        assertEquals(0, new JSONObject(save.results.get(0).getMessage()).getInt("downloadPercent"));
        assertTrue(save.results.get(0).getKeepCallback());
        // downloadState goes from 0 before saving to 3 after it, and archiveEntity brings it back
        // to 0.
        assertEquals(3, call(plugins, "CQMContext", "getEntityStatus", "home", "collection").object().getInt("downloadState"));
        assertTrue(call(plugins, "CQMContext", "getSavedEntities").array().toString().contains("\"urn:demo:view:home\""));

        assertEquals("urn:demo:view:home", call(plugins, "CQMContext", "archiveEntity", "home", "collection").object().getString("id"));
        assertFalse(call(plugins, "CQMContext", "getSavedEntities").array().toString().contains("\"urn:demo:view:home\""));
        assertEquals(0, call(plugins, "CQMContext", "getEntityStatus", "home", "collection").object().getInt("downloadState"));
    }

    // ---- which content gets the plugins ---------------------------------------------------------

    @Test
    public void onlyTrustedContentGetsThePluginsUnlessTheReaderSettingDecides() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView welcome = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        // By default the Welcome article gets no plugins while Links does; the reader setting
        // overrides this both ways.
        assertNull(HtmlArticles.pluginManager(welcome).getPlugin("CQMUser"));
        // Leaves the article so that it is opened again under the new setting.
        ViewerTestSupport.back(activity);

        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        preferences.setBoolean("EnableExtensibility", true);
        welcome = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        assertNotNull(HtmlArticles.pluginManager(welcome).getPlugin("CQMUser"));
        ViewerTestSupport.back(activity);

        preferences.setBoolean("EnableExtensibility", false);
        // With the setting false even the Links article, which otherwise gets the plugins, is left
        // without them.
        DpsSystemWebView links = HtmlArticles.openFromMore(activity, "Links and Scripts Links, buttons and scripts", "Links and Scripts");
        assertNull(HtmlArticles.pluginManager(links).getPlugin("CQMUser"));
    }

    // ---- argument checks, rate limits and error codes ------------------------------------------

    @Test
    public void theUserPluginsErrors() throws Exception {
        PluginManager plugins = openLinks(ViewerTestSupport.launch().get());

        // signOut while nobody is signed in fails with 12, and an empty token fails with 10.
        call(plugins, "CQMUser", "signOut").failedWith(12);
        call(plugins, "CQMUser", "setAuthToken", "").failedWith(10);
        // Ten tokens a minute: unknown ones are refused by the service, the eleventh is not tried.
        for (int i = 0; i < 10; i++) {
            // Each token differs and each is refused, yet all ten count toward the limit.
            call(plugins, "CQMUser", "setAuthToken", "not-a-token-" + i).failedWith(43);
        }
        call(plugins, "CQMUser", "setAuthToken", "not-a-token-10").failedWith(42);
        // None of the refused tokens signed the reader in.
        assertFalse(call(plugins, "CQMUser", "getUserInfo").object().getBoolean("isAuthenticated"));
        // refreshSignIn has its own limit of ten and succeeds even while signed out.
        for (int i = 0; i < 10; i++) {
            call(plugins, "CQMUser", "refreshSignIn").ok();
        }
        call(plugins, "CQMUser", "refreshSignIn").failedWith(42);

        ViewerTestSupport.setConnected(false);
        // Offline, setAuthToken fails with 41 even though the ten-token limit is already used up,
        // so the connectivity check comes before the rate limit.
        call(plugins, "CQMUser", "launchSignInUX").failedWith(41);
        call(plugins, "CQMUser", "setAuthToken", "not-a-token").failedWith(41);
        // Connectivity is restored at the end of the test.
        ViewerTestSupport.setConnected(true);
    }

    @Test
    public void theEntitlementPluginsErrors() throws Exception {
        InAppBillingServiceStandIn billing = ViewerTestSupport.billing();
        CollectionActivity activity = ViewerTestSupport.launch().get();
        PluginManager plugins = openLinks(activity);

        // An unknown collection fails with 61, a missing argument with 0, an empty product id with
        // 10, and restorePurchases with 1.
        call(plugins, "CQMEntitlement", "getOffers", "nosuch").failedWith(61);
        call(plugins, "CQMEntitlement", "getOffers").failedWith(0);
        call(plugins, "CQMEntitlement", "purchaseOffer", "").failedWith(10);
        call(plugins, "CQMEntitlement", "restorePurchases").failedWith(1);

        // The reader leaves the store's purchase screen without paying.
        Answers purchase = call(plugins, "CQMEntitlement", "purchaseOffer", "demo.issue.spring");
        ShadowActivity.IntentForResult screen = purchaseScreen(activity);
        // Without recordPurchase the buy answer is a cancellation, and the plugin reports 71.
        InAppBillingServiceStandIn.BuyResult cancelled = billing.answerBuyIntent(screen.intent);
        shadowOf(activity).receiveResult(screen.intent, cancelled.resultCode, cancelled.data);
        purchase.failedWith(71);

        // Sixty subscription lookups a minute.
        for (int i = 0; i < 60; i++) {
            // Sixty lookups succeed; the sixty-first gets 42.
            call(plugins, "CQMEntitlement", "getSubscriptionInfo").ok();
        }
        call(plugins, "CQMEntitlement", "getSubscriptionInfo").failedWith(42);
    }

    @Test
    public void theContextPluginsErrors() throws Exception {
        PluginManager plugins = openLinks(ViewerTestSupport.launch().get());

        // getEntity fails with 10 for an empty name, with 71 for the publication type and with 61
        // for an unknown name.
        call(plugins, "CQMContext", "getEntity", "", "article", false).failedWith(10);
        call(plugins, "CQMContext", "getEntity", "demo", "publication", false).failedWith(71);
        call(plugins, "CQMContext", "getEntity", "nosuch", "article", false).failedWith(61);
        // getEntityStatus on an article fails with 71, while the "home" collection gives a status
        // in the test above.
        call(plugins, "CQMContext", "getEntityStatus", "welcome", "article").failedWith(71);
        // A version the collection does not have fails with 73.
        call(plugins, "CQMContext", "getChildren", "urn:demo:view:more", "an-old-version", "NO_HASH").failedWith(73);

        call(plugins, "CQMContext", "getThumbnailImage", 100, 100, "urn:demo:article:nosuch").failedWith(40);
        call(plugins, "CQMContext", "getBackgroundImage", 100, 100, "urn:demo:article:nosuch").failedWith(40);
        // For an unknown id every image call fails with 40; an existing article without a
        // background image fails with 11.
        call(plugins, "CQMContext", "getBackgroundImage", 100, 100, "urn:demo:article:welcome").failedWith(11);
        call(plugins, "CQMContext", "getSocialSharingImage", 100, 100, "urn:demo:article:nosuch").failedWith(40);
        // An article may carry a social sharing image; this one has none.
        call(plugins, "CQMContext", "getSocialSharingImage", 100, 100, "urn:demo:article:welcome").failedWith(50);
        // Leaving out the entity id fails with 0, like getOffers without its argument.
        call(plugins, "CQMContext", "getThumbnailImage", 100, 100).failedWith(0);
    }
}
