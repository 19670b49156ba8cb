/*
 * Checks the app's EntitlementService, EntitlementParser and EntitlementHelper, taken from the
 * application graph, against a DemoServer that serves a writable copy of its data. Each test edits
 * the server's JSON files (service.json, users.json, an article.json) to change a lifetime, an
 * ownership or an access state, then drives the service and checks owns, canPreview or the headers
 * it builds. restoreData runs before every test, and again inside some tests, to reset the edited
 * files. signedInReader loads project info before it authenticates the demo reader. call sends raw
 * requests with the device's id and ticket, so the parser can be fed real signed answers and
 * altered ones.
 */
package com.adobe.dps.viewer.entitlement;

import static com.adobe.dps.viewer.ViewerTestSupport.setConnected;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.PASSWORD;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.READER;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.article;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.entitlementService;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.owns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.purchasing.Receipt;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The entitlement rules the paywall and purchases rest on, against the stand-in entitlement
 * service: expiry, signed answers, revocation, the project ticket, metering counts and store
 * receipts.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementRulesTest {
    /**
     * Product ids from the demo project: the reader's account in users.json holds PASS and not
     * SPRING.
     */
    private static final String PASS = "demo.pass.one.week";
    private static final String SPRING = "demo.issue.spring";

    /**
     * Served over a copy so that server.edit can rewrite the data files and restoreData can put
     * them back.
     */
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        server.restoreData();
    }

    /**
     * Project info is refreshed first, as in the other tests that talk to the service;
     * authenticate must return true for the demo account or the test fails here.
     */
    private static EntitlementService signedInReader() throws Exception {
        EntitlementService service = entitlementService();
        service.refreshProjectInfo();
        assertTrue(service.authenticate(READER, PASSWORD, null));
        return service;
    }

    @Test
    public void anExpiredEntitlementCountsOnlyOffline() throws Exception {
        // Entitlements the server grants now last 1000 ms instead of 3600000 ms (an hour), so the
        // 1100 ms sleep below outlasts one.
        server.edit("service.json", "\"entitlementDurationMs\": 3600000", "\"entitlementDurationMs\": 1000");
        EntitlementService service = signedInReader();
        // The home collection's products: the reader's account holds the pass, not the issue.
        List<String> home = Arrays.asList(SPRING, PASS);
        service.refreshEntitlements(home);
        assertTrue(owns(PASS));
        assertFalse(owns(SPRING));

        // 1100 ms is 100 ms past the shortened 1000 ms duration, so the pass has expired by the
        // next check.
        Thread.sleep(1100);
        assertFalse("expired", owns(PASS));
        // While the device is connected, the expired pass does not count for the home list; after
        // setConnected(false), the same call accepts it.
        assertFalse(isEntitlement(service.getExistingEntitlement(home)));
        setConnected(false);
        assertTrue("offline the expired one still counts", isEntitlement(service.getExistingEntitlement(home)));
        setConnected(true);

        // The duration edit is still in effect, so the newly fetched pass also lasts only one
        // second, and the assertion has to follow right away.
        service.prefetchEntitlements(home);
        assertTrue("fetched again", owns(PASS));
    }

    private static boolean isEntitlement(Entitlement entitlement) {
        return entitlement != null && entitlement.isEntitlement();
    }

    @Test
    public void unsignedEntitlementsAndProjectInfoAreRefused() throws Exception {
        EntitlementService service = entitlementService();
        service.refreshProjectInfo();
        EntitlementParser parser = MainApplication.getApplication().getApplicationGraph().get(EntitlementParser.class);

        // A real signed answer for PASS, posted the way the app's device posts it;
        // try-with-resources closes the response.
        try (Response answer = call("/entitlements", new FormBody.Builder().add("productId", PASS).build())) {
            String body = answer.body().string();
            String signature = answer.header(EntitlementService.SIGNATURE_HEADER);
            String keyId = answer.header(EntitlementService.SIGNING_KEY_ID_HEADER);
            assertNotNull(parser.parseEntitlementDetailsResponse(body, signature, keyId));
            // Each refusal removes one thing: the signature, or the key id. The third renames the
            // "duration" field, so the body no longer matches its signature and also has no
            // duration.
            refused(() -> parser.parseEntitlementDetailsResponse(body, null, keyId));
            refused(() -> parser.parseEntitlementDetailsResponse(body, signature, null));
            refused(() -> parser.parseEntitlementDetailsResponse(body.replace("\"duration\"", "\"lifetime\""), signature, keyId));
        }
        // An empty path addresses the project itself; with no form, call makes a GET carrying the
        // authVersion query parameters.
        try (Response answer = call("", null)) {
            String body = answer.body().string();
            assertNotNull(parser.parseProjectInfoResponse(body, answer.header(EntitlementService.SIGNATURE_HEADER),
                    answer.header(EntitlementService.SIGNING_KEY_ID_HEADER)));
            // Project info without its signature must be refused just like an unsigned entitlement
            // answer.
            refused(() -> parser.parseProjectInfoResponse(body, null, answer.header(EntitlementService.SIGNING_KEY_ID_HEADER)));
        }
    }

    @Test
    public void whatTheServiceNoLongerGrantsIsRevoked() throws Exception {
        EntitlementService service = signedInReader();
        List<String> changed = new ArrayList<>();
        // Records every product id the changed signal reports, so the test can compare what one
        // refresh revoked.
        service.getEntitlementsChangedSignal().add(changed::addAll);
        service.refreshEntitlements(Collections.singletonList(PASS));
        assertTrue(owns(PASS));

        // The account no longer holds the pass.
        server.edit("users.json", "\"owns\": { \"demo\": [\"demo.pass.one.week\"] }", "\"owns\": { \"demo\": [] }");
        // Cleared so that only the ids reported by the revoking refresh are compared below.
        changed.clear();
        service.refreshEntitlements(Collections.singletonList(PASS));
        assertFalse(owns(PASS));
        // Passing true also considers expired entitlements, so this shows the pass was removed,
        // not merely aged out.
        assertFalse("not even an expired one", service.getExistingEntitlement(Collections.singletonList(PASS), true).isEntitlement());
        // The signal must report PASS exactly once, and nothing else.
        assertEquals(Collections.singletonList(PASS), changed);

        // The account's sign-in runs out: the association, and what came with it, goes.
        server.restoreData();
        // With the original data back, the refresh grants the pass again before the sign-in
        // lifetime is shortened.
        service.refreshEntitlements(Collections.singletonList(PASS));
        assertTrue(owns(PASS));
        // Auth tokens now live 1 ms, so the token that refreshAuthToken obtains has already run
        // out.
        server.edit("service.json", "\"authTokenLifetimeMs\": 2592000000", "\"authTokenLifetimeMs\": 1");
        service.refreshAuthToken();
        assertFalse(service.isAuthenticated());
        // Losing the session also drops the pass that came through the account.
        assertFalse(owns(PASS));
    }

    @Test
    public void contentRequestsCarryTheProjectTicketOnlyWhileItIsValid() throws Exception {
        EntitlementHelper helper = MainApplication.getApplication().getApplicationGraph().get(EntitlementHelper.class);
        // A ticket that has run out by the time it arrives.
        server.edit("service.json", "\"ticketLifetimeMs\": 3600000", "\"ticketLifetimeMs\": -1");
        // A ticketLifetimeMs of -1 makes the ticket expired on arrival, so the helper must throw a
        // DistributionException with ENTITLEMENT_ERROR instead of adding its headers.
        try {
            // Nothing is ever requested from this URL; the test only reads the headers the helper
            // puts on the builder.
            helper.addGetEntityHeaders(new Request.Builder().url("http://127.0.0.1/"), Collections.singletonList(SPRING));
            fail("a project ticket that has run out was used");
        } catch (DistributionException e) {
            assertEquals(ViewerExceptionCode.ENTITLEMENT_ERROR, e.getErrorCode());
        }

        server.restoreData();
        Request.Builder request = new Request.Builder().url("http://127.0.0.1/");
        helper.addGetEntityHeaders(request, Collections.singletonList(SPRING));
        Request headers = request.build();
        // The ticket header holds Base64 of a JSON document; it is decoded here to check that it
        // is a project-level authorization.
        String ticket = new String(Base64.decode(headers.header(EntitlementService.TICKET_HEADER), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(ticket, ticket.contains("\"projectLevelAuthorization\""));
        // The signature header must equal the signature of the project ticket the service holds.
        assertEquals(entitlementService().getProjectAccessTicket().signature, headers.header(EntitlementService.SIGNATURE_HEADER));
    }

    @Test
    public void meteredPreviewsAreCountedOnceEachAndSentWhenTheServiceIsBack() throws Exception {
        // Both articles switch from free to metered, so welcome and fixed-layout join the article
        // named metered among the articles that previews are counted against.
        server.edit("publications/demo/articles/welcome/article.json", "\"accessState\": \"free\",", "\"accessState\": \"metered\",");
        server.edit("publications/demo/articles/fixed-layout/article.json", "\"accessState\": \"free\",", "\"accessState\": \"metered\",");
        // Launching the viewer stores the demo articles in the app's database, where article()
        // looks them up by name.
        ViewerTestSupport.launch();
        EntitlementService service = entitlementService();
        service.refreshProjectInfo();
        Article metered = article("metered");
        Article welcome = article("welcome");
        Article fixedLayout = article("fixed-layout");

        // Two previews a month. The service is out of reach, so the views wait in the queue.
        server.remove("publications/demo/publication.json");
        // Viewing the same article twice counts it once, which leaves one preview of the two.
        service.registerArticleViewed(metered);
        service.registerArticleViewed(metered);
        assertTrue("the same article counts once", service.canPreview(welcome));
        service.registerArticleViewed(welcome);
        assertFalse("both previews spent", service.canPreview(fixedLayout));
        // An article already counted stays previewable after the limit is reached.
        assertTrue(service.canPreview(metered));

        // Back, but not yet told: its count of two left must not replace the local one.
        server.restoreData();
        server.edit("publications/demo/articles/welcome/article.json", "\"accessState\": \"free\",", "\"accessState\": \"metered\",");
        server.edit("publications/demo/articles/fixed-layout/article.json", "\"accessState\": \"free\",", "\"accessState\": \"metered\",");
        // The service answers again with its own count, which lacks the queued views; canPreview
        // must still go by the local count.
        service.refreshProjectInfo();
        assertFalse(service.canPreview(fixedLayout));

        // The network comes back: the queued views are sent, and the service counts them.
        setConnected(false);
        setConnected(true);
        ViewerTestSupport.waitFor("the queued previews to be sent", () -> queuedPreviews().isEmpty());
        // Looked at only now: a look while the views were on their way could bring the count from before them.
        service.refreshProjectInfo();
        // Now that the server has counted both views, its count gives the same answers as the
        // local one did.
        assertFalse(service.canPreview(fixedLayout));
        assertTrue(service.canPreview(metered));
        assertTrue(service.canPreview(welcome));
    }

    @Test
    public void aReceiptWhoseDataWasAlteredIsRefused() throws Exception {
        EntitlementService service = entitlementService();
        service.refreshProjectInfo();
        // Records a purchase of PASS with the billing helper, then reads it back through
        // getPurchases, version 3, type "inapp", as the app would.
        InAppBillingServiceStandIn billing = ViewerTestSupport.billing();
        billing.recordPurchase(PASS);
        Bundle purchases = billing.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null);
        // With one purchase recorded, the first entry of each list is that purchase's data and its
        // signature.
        String data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        String signature = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0);

        // The pass's receipt passed off as the spring issue's.
        try {
            // Swapping the product id in the data keeps the original signature, which then no
            // longer matches. addReceipt must throw an EntitlementException with INVALID_PURCHASE.
            service.addReceipt(new Receipt(data.replace(PASS, SPRING), signature));
            fail("an altered receipt was taken");
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.INVALID_PURCHASE, e.getErrorCode());
        }
        // Even after a refresh SPRING is not owned, so the refused receipt granted nothing.
        service.refreshEntitlements(Collections.singletonList(SPRING));
        assertFalse(owns(SPRING));

        // The unaltered receipt is accepted, and after a refresh it grants the pass.
        service.addReceipt(new Receipt(data, signature));
        service.refreshEntitlements(Collections.singletonList(PASS));
        assertTrue(owns(PASS));
    }

    /**
     * A lambda shape that may throw IOException, so refused can catch that exception and nothing
     * broader.
     */
    private interface Parse {
        Object run() throws IOException;
    }

    /**
     * Passes only when the parse throws IOException; a normal return fails the test, and any other
     * exception propagates out of it.
     */
    private static void refused(Parse parse) {
        try {
            parse.run();
            fail("an unsigned or undated answer was taken");
        } catch (IOException expected) {
            // refused
        }
    }

    /**
     * The article views the app has not yet sent, read from its EntitlementPrefs2 preferences;
     * when the key is absent, this returns an empty set.
     */
    private static java.util.Set<String> queuedPreviews() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE)
                .getStringSet("queuedArticles", Collections.emptySet());
    }

    /** A request to the app's project at the entitlement service, as the app's device makes it. */
    private static Response call(String path, FormBody form) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The device id the app stored. If none is stored this is null, and the URL then contains
        // "null".
        String deviceId = app.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE).getString("deviceId", null);
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        HttpUtils http = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class);
        // Starts from the app's own request builder and client, and sends the device ticket as a
        // Bearer token, as the app's device does.
        Request.Builder request = http.createRequestBuilder()
                .url(settings.getEntitlementEndpoint() + "/devices/" + deviceId + "/applications/demo" + path
                        + (form == null ? "?authVersion=2&authVersion=3" : ""))
                .addHeader("Authorization", "Bearer " + entitlementService().getDeviceTicket());
        // A form makes the request a POST; without one it stays a GET, with authVersion=2 and
        // authVersion=3 in its query.
        if (form != null) {
            request.post(form);
        }
        // The caller owns the returned Response and must close it; both callers use
        // try-with-resources.
        return http.getHttpClient().newCall(request.build()).execute();
    }
}
