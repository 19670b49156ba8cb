package com.adobe.dps.viewer.purchasing;

import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.offers;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.openArticle;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.owns;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.paywall;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.entitlement.AccountTestSupport;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Collections;

/**
 * Buying an offer from the paywall through the Play Store's billing service (the stand-in, which
 * answers unpaid unless the test buys), restoring the store's purchases at the app's start, and a
 * device without the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        server.restoreData();
    }

    @Test
    public void buyingAnOfferOpensTheContentOnlyOncePaid() throws Exception {
        InAppBillingServiceStandIn billing = ViewerTestSupport.billing();
        CollectionActivity activity = launch().get();
        openArticle(activity, "Premium Story");
        offers(activity);

        // The reader leaves the store's purchase screen without paying.
        ShadowActivity.IntentForResult purchaseScreen = tapFirstOffer(activity);
        assertEquals("demo.issue.spring", purchaseScreen.intent.getStringExtra("productId"));
        answer(activity, billing, purchaseScreen);
        frames(activity, 1000);
        assertNotNull("still locked", paywall(activity));
        assertFalse(owns("demo.issue.spring"));

        // Now the reader pays: the signed receipt goes to the entitlement service, which grants it.
        purchaseScreen = tapFirstOffer(activity);
        billing.recordPurchase("demo.issue.spring");
        answer(activity, billing, purchaseScreen);
        waitForContent(activity, "Premium Story");
        assertEquals(Collections.singletonList("receipt"), AccountTestSupport.entitlementService()
                .getExistingEntitlement(Collections.singletonList("demo.issue.spring"), false).getSources());
    }

    @Test
    public void purchasesMadeBeforeAreRestoredAtTheStart() throws Exception {
        // Bought on this Play account before (another device, or before a reinstall).
        ViewerTestSupport.billing().recordPurchase("demo.pass.one.week");
        CollectionActivity activity = launch().get();
        waitForFrames(activity, "the restored purchase", () -> owns("demo.pass.one.week"));
        openArticle(activity, "Premium Story");
        waitForContent(activity, "Premium Story");
    }

    @Test
    public void withoutThePlayStoreNothingIsOfferedAndNothingOpens() throws Exception {
        // The app waits this long for the store to bind (5 seconds on a device).
        GooglePurchasingService.BIND_WAIT_TIMEOUT = 300;
        try {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
            CollectionActivity activity = launch().get();
            openArticle(activity, "Premium Story");
            paywall(activity).findViewById(R.id.paywall_tap_to_purchase).performClick();
            frames(activity, 2000);
            ViewGroup offers = paywall(activity).findViewById(R.id.paywall_offers_recycler_view);
            assertEquals("no prices, no offers", 0, offers.getChildCount());
            assertNotNull(paywall(activity));
        } finally {
            GooglePurchasingService.BIND_WAIT_TIMEOUT = 5000;
        }
    }

    /** Taps the first offer and returns the store's purchase screen that the app starts. */
    private static ShadowActivity.IntentForResult tapFirstOffer(CollectionActivity activity) {
        View offer = ((ViewGroup) paywall(activity).findViewById(R.id.paywall_offers_recycler_view)).getChildAt(0);
        offer.performClick();
        ShadowActivity.IntentForResult[] started = {null};
        waitForFrames(activity, "the store's purchase screen", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The store's purchase screen answers the app, as the Play Store would. */
    private static void answer(CollectionActivity activity, InAppBillingServiceStandIn billing, ShadowActivity.IntentForResult purchaseScreen) {
        InAppBillingServiceStandIn.BuyResult result = billing.answerBuyIntent(purchaseScreen.intent);
        shadowOf(activity).receiveResult(purchaseScreen.intent, result.resultCode, result.data);
    }
}
