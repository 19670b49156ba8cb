/*
 * Drives the demo's browse page against a demo server to check the paywall of protected and
 * metered articles. Each test edits the server's data, so the @Before hook restores it first and
 * no edit carries into the other test. The protected test reads the lock screen and offers, then
 * signs in from the paywall until the article's content shows. The metered test lowers the monthly
 * preview threshold and meters a second article, then spends the one preview and expects the
 * paywall, both in the app and after a fresh read of the project.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.texts;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.PROJECT;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.PASSWORD;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.article;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.READER;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.dialog;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.offers;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.openArticle;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.paywall;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.submitSignIn;
import static com.adobe.dps.viewer.entitlement.AccountTestSupport.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.entitlement.AccountTestSupport;
import com.adobe.dps.viewer.utils.DeviceUtils;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The paywall of the demo's protected and metered articles, from the browse page: its title and
 * offers with the store's prices, signing in from it, and the metered previews it counts.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    /**
     * One server serves every test in the class, and its data is the copy that server.edit
     * changes.
     */
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        // Each test starts from unedited data whatever the previous test edited.
        server.restoreData();
    }

    @Test
    public void protectedArticleShowsItsPaywallUntilAnOwnerSignsIn() throws IOException {
        CollectionActivity activity = launch().get();
        openArticle(activity, "Premium Story");
        List<String> lockScreen = texts(paywall(activity));
        // The message shows the whole text list, so a failure shows what the lock screen did show.
        assertTrue(lockScreen.toString(), lockScreen.containsAll(Arrays.asList("Premium Story", "By The Editors", "Tap to see purchase options")));

        List<String> offers = offers(activity);
        // Offers come as flat triples of title, description and store price, in the order shown:
        // here two offers, six strings.
        assertEquals(Arrays.asList(
                "Spring Issue", "The spring issue, with its premium story.", "$2.99",
                "One Week Access Pass", "Every premium and metered story for one week.", "$0.99"), offers);

        // The sign-in container opens the dialog whose fragment tag "AuthDialog" is looked up
        // next.
        paywall(activity).findViewById(R.id.paywall_sign_in_container).performClick();
        View form = dialog(activity, "AuthDialog").getDialog().getWindow().getDecorView();
        submitSignIn(form, READER, PASSWORD);
        // Passes only once the signed-in reader gets the article's content in place of the
        // paywall.
        waitForContent(activity, "Premium Story");
    }

    @Test
    public void meteredArticleCountsItsPreviewsThenShowsThePaywall() throws IOException {
        // One preview a month, and a second metered story to spend it on.
        server.edit(PROJECT, "\"threshold\": 2", "\"threshold\": 1");
        // Turns the free welcome article into a metered one sold by the week pass, so it competes
        // for the same single preview.
        server.edit("publications/demo/articles/welcome/article.json", "\"accessState\": \"free\",",
                "\"accessState\": \"metered\", \"productIds\": [\"demo.pass.one.week\"],");
        // Launching after both edits makes the app read the edited project and article.
        CollectionActivity activity = launch().get();

        openArticle(activity, "Metered Story");
        waitForContent(activity, "Metered Story");
        String toast = activity.getString(R.string.paywall_metering_toast,
                MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getApplicationLabel());
        // The toast names the app through its label, so the expected text is built the same way.
        waitForFrames(activity, "the metering toast", () -> ShadowToast.showedToast(toast));
        // Counting waits for the dwell time, so this polls until welcome can no longer be
        // previewed.
        waitForFrames(activity, "the preview to be counted (after the dwell time)",
                () -> !AccountTestSupport.entitlementService().canPreview(article("welcome")));

        activity.onBackPressed();
        // Back on the browse page, the second metered story now has no preview left to spend.
        openArticle(activity, "Welcome");
        assertNotNull("no previews left: the paywall", paywall(activity));
        List<String> status = texts(paywall(activity));
        assertTrue(status.toString(), status.contains(activity.getString(R.string.paywall_metering_status_title)));
        // The status names the monthly period because the metering works by month.
        assertTrue(status.toString(), status.contains(activity.getString(R.string.paywall_metering_status_subtext_monthly)));

        // The stand-in counted it too: a new look at the project finds no preview left.
        AccountTestSupport.entitlementService().refreshProjectInfo();
        // After the refresh the already previewed article can still be previewed while welcome
        // cannot, which is what the server's own count gives.
        assertTrue(AccountTestSupport.entitlementService().canPreview(article("metered")));
        assertTrue(!AccountTestSupport.entitlementService().canPreview(article("welcome")));
    }
}
