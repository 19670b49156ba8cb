/*
 * Runs the reader app under Robolectric against a demo server and checks the analytics hits each
 * reader action produces, along with the data keys they carry. Each test starts with launch(),
 * drives the UI or an overlay's tracker, then reads hits through waitForHit, hits and the full
 * tracked list. Two tests turn on the opt-in prompt before launch and check how answering it, and
 * later the usage-tracking setting, moves the SDK's privacy status between unknown, opt-in and
 * opt-out.
 */
package com.adobe.dps.viewer.analytics;

import static com.adobe.dps.viewer.ViewerTestSupport.analyticsHandled;
import static com.adobe.dps.viewer.ViewerTestSupport.click;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.hits;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.setSetting;
import static com.adobe.dps.viewer.ViewerTestSupport.tapInSettings;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.content.overlays.VideoOverlayView;
import com.adobe.dps.viewer.push.ShadowGoogleApiAvailability;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Analytics from the app's start: what a reader does reaches the analytics SDK stand-in with its
 * data; the opt-in prompt (Analytics/ShowOptInDialog, false as shipped, set here as the app reads
 * it) holds events until answered; the usage-tracking setting turns them off and on. The device
 * has Play services, so the prompt is the only dialog at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class AnalyticsTest {
    /**
     * Started once for the whole class, so every test reads the same demo content, such as the
     * "home" collection and the welcome, fixed-layout and metered articles.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();
    /**
     * Used to resolve string resources and to read the default shared preferences that the app
     * writes.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    @Test
    public void whatAReaderDoesReachesTheAnalyticsSdk() {
        // The controller is kept, not just its activity, because the search step later needs it to
        // pause the activity, deliver a new intent and resume it.
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();

        Analytics.Hit startup = waitForHit("AppStartup");
        assertEquals("demo", startup.data.get("dps.app.pubId"));
        // The visitor id must match the SDK's own tracking identifier, not a value chosen by the
        // app.
        assertEquals(Analytics.getTrackingIdentifier(), startup.data.get("dps.app.visitorId"));
        Analytics.Hit collectionView = waitForHit("CollectionView");
        assertEquals("home", collectionView.name);
        assertEquals("home", collectionView.data.get("dps.col.name"));

        // Opening an article should yield two hits in this order: ArticleClick, which names the
        // collection it came from, then ArticleView, whose hit name is the article name.
        click(activity, "Welcome Start here");
        Analytics.Hit click = waitForHit("ArticleClick");
        assertEquals("welcome", click.data.get("dps.article.name"));
        assertEquals("home", click.data.get("dps.col.name"));
        Analytics.Hit articleView = waitForHit("ArticleView");
        assertEquals("welcome", articleView.name);
        assertEquals("Welcome", articleView.data.get("dps.article.title"));
        // Returns to the collection so that the search intent reaches the collection activity
        // rather than the article.
        activity.onBackPressed();

        // The search field hands the query to the platform, which delivers it to this singleTop activity.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "welcome")).resume();
        Analytics.Hit search = waitForHit("SearchExecution");
        assertEquals("welcome", search.data.get("dps.search.term"));
        Analytics.Hit results = waitForHit("SearchResultsView");
        assertEquals("welcome", results.data.get("dps.search.term"));
        // The result count is read as an Integer; a value of another type would fail here with a
        // ClassCastException, not with an assertion message.
        assertTrue((Integer) results.data.get("dps.search.resultCount") > 0);
    }

    @Test
    public void videoEventsCarryTheOverlayAndItsProgress() {
        CollectionActivity activity = launch().get();
        click(activity, "Fixed Layout PDF pages with overlays");
        waitFor("the video overlay", () -> find(activity, "Video overlay") != null);
        // The tracker is taken from the rendered overlay, so its hits carry that overlay's id and
        // the name of the article that holds it.
        VideoOverlayTracker tracker = (VideoOverlayTracker) ((VideoOverlayView) find(activity, "Video overlay")).getTracker();

        // What the overlay's player reports: a tap starts the 10 s clip, it pauses at 3.2 s,
        // resumes and stops at 9.5 s.
        tracker.trackVideoPause(1000); // before any start: nothing to report
        // The argument false is what yields the userInitiated engagement value asserted below.
        tracker.trackStart(false);
        tracker.trackVideoStart(10000, 0);
        tracker.trackVideoPause(3200);
        tracker.trackVideoResume(3200);
        tracker.trackVideoStop(9500);
        tracker.trackStop();

        Analytics.Hit start = waitForHit("OverlayStart");
        assertEquals("clip", start.data.get("dps.rich.id"));
        assertEquals("video", String.valueOf(start.data.get("dps.rich.type")));
        assertEquals("userInitiated", String.valueOf(start.data.get("dps.rich.engagement")));
        assertEquals("fixed-layout", start.data.get("dps.article.name"));
        waitForHit("OverlayStop");
        Analytics.Hit close = waitForHit("close");
        // Called after the close hit has arrived and before the whole hit list is read.
        analyticsHandled();
        StringBuilder calls = new StringBuilder();
        // Only hits of type media are kept, and each becomes name@offset plus a trailing space,
        // which is why the expected string ends with a space.
        for (Analytics.Hit hit : Analytics.getTrackedHits()) {
            if (hit.type.equals("media")) {
                calls.append(hit.name).append('@').append(hit.data.get("a.media.offset")).append(' ');
            }
        }
        assertEquals("open@0.0 play@0.0 stop@4.0 play@4.0 stop@10.0 close@10.0 ", calls.toString());
        assertEquals("clip", close.data.get("a.media.name"));
        assertEquals(10.0, close.data.get("a.media.length"));
        assertEquals(Arrays.asList(25, 50, 75), close.data.get("a.media.milestones"));
        // Reaching 10.0 of a 10.0 length counts as complete and passes the 25, 50 and 75 percent
        // milestones.
        assertEquals(true, close.data.get("a.media.complete"));
    }

    @Test
    public void thePromptHoldsEventsUntilTheReaderAllows() throws Exception {
        // Must be set before launch because the prompt is decided at startup.
        setSetting("Analytics/ShowOptInDialog", "true");
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the opt-in prompt", prompt);
        assertEquals(_app.getString(R.string.alert_enable_tracking), String.valueOf(shadowOf(prompt).getMessage()));
        analyticsHandled();
        // While the prompt is unanswered, the privacy status stays unknown and AppStartup is
        // queued rather than sent.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue("held while unanswered", hits("AppStartup").isEmpty());

        // Allowing releases the held AppStartup hit and sets the status to opt-in.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForHit("AppStartup");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, com.adobe.mobile.Config.getPrivacyStatus());
        // The default of false means this passes only if the allow answer was written to the
        // usage-tracking preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean(_app.getString(R.string.pref_track_usage), false));
    }

    @Test
    public void aDeclinedPromptDropsEventsUntilUsageTrackingIsAllowed() throws Exception {
        setSetting("Analytics/ShowOptInDialog", "true");
        ActivityController<CollectionActivity> collection = launch();
        CollectionActivity activity = collection.get();
        // Declining sets the status to opt-out. Both the held AppStartup hit and the later article
        // click are then discarded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(activity, "Welcome Start here");
        analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, com.adobe.mobile.Config.getPrivacyStatus());
        // The failure message lists every tracked hit, to show what got through.
        assertTrue("dropped: " + Analytics.getTrackedHits(), hits("AppStartup").isEmpty() && hits("ArticleClick").isEmpty());
        activity.onBackPressed();

        // Tapping the usage-tracking entry in settings switches tracking back on.
        tapInSettings(collection, _app.getString(R.string.pref_track_usage_title));
        analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean(_app.getString(R.string.pref_track_usage), false));
        click(activity, "Metered Story A few free reads a month");
        assertEquals("metered", waitForHit("ArticleClick").data.get("dps.article.name"));
        // Exactly one ArticleClick proves that the click dropped while opted out was not replayed
        // once tracking was allowed.
        assertEquals(1, hits("ArticleClick").size());
    }
}
