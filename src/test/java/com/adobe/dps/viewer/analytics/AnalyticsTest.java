package com.adobe.dps.viewer.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ReaderSupport;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.content.overlays.VideoOverlayView;
import com.adobe.dps.viewer.push.ShadowGoogleApiAvailability;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.StandInServer;

/**
 * Analytics from the app's start: what a reader does reaches the analytics SDK stand-in with its
 * data; the opt-in prompt (Analytics/ShowOptInDialog, false as shipped, set here as the app reads
 * it) holds events until answered; the usage-tracking setting turns them off and on. The device
 * has Play services, so the prompt is the only dialog at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class AnalyticsTest {
    private StandInServer.Handle _server;
    private Application _app;

    @Before
    public void setUp() throws Exception {
        _server = ViewerTestSupport.startServer();
        _app = RuntimeEnvironment.getApplication();
        ViewerTestSupport.bindBilling(_app);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void whatAReaderDoesReachesTheAnalyticsSdk() {
        ActivityController<CollectionActivity> controller = ReaderSupport.launch();
        CollectionActivity activity = controller.get();

        Analytics.Hit startup = ReaderSupport.waitForHit("AppStartup");
        assertEquals("demo", startup.data.get("dps.app.pubId"));
        assertEquals(Analytics.getTrackingIdentifier(), startup.data.get("dps.app.visitorId"));
        Analytics.Hit collectionView = ReaderSupport.waitForHit("CollectionView");
        assertEquals("home", collectionView.name);
        assertEquals("home", collectionView.data.get("dps.col.name"));

        ReaderSupport.tap(activity, "Welcome Start here");
        Analytics.Hit click = ReaderSupport.waitForHit("ArticleClick");
        assertEquals("welcome", click.data.get("dps.article.name"));
        assertEquals("home", click.data.get("dps.col.name"));
        Analytics.Hit articleView = ReaderSupport.waitForHit("ArticleView");
        assertEquals("welcome", articleView.name);
        assertEquals("Welcome", articleView.data.get("dps.article.title"));
        activity.onBackPressed();

        // The search field hands the query to the platform, which delivers it to this singleTop activity.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "welcome")).resume();
        Analytics.Hit search = ReaderSupport.waitForHit("SearchExecution");
        assertEquals("welcome", search.data.get("dps.search.term"));
        Analytics.Hit results = ReaderSupport.waitForHit("SearchResultsView");
        assertEquals("welcome", results.data.get("dps.search.term"));
        assertTrue((Integer) results.data.get("dps.search.resultCount") > 0);
    }

    @Test
    public void videoEventsCarryTheOverlayAndItsProgress() {
        CollectionActivity activity = ReaderSupport.launch().get();
        ReaderSupport.tap(activity, "Fixed Layout PDF pages with overlays");
        ViewerTestSupport.waitFor("the video overlay", () -> ReaderSupport.find(activity, "Video overlay") != null);
        VideoOverlayTracker tracker = (VideoOverlayTracker) ((VideoOverlayView) ReaderSupport.find(activity, "Video overlay")).getTracker();

        // What the overlay's player reports: a tap starts the 10 s clip, it pauses at 3.2 s,
        // resumes and stops at 9.5 s.
        tracker.trackVideoPause(1000); // before any start: nothing to report
        tracker.trackStart(false);
        tracker.trackVideoStart(10000, 0);
        tracker.trackVideoPause(3200);
        tracker.trackVideoResume(3200);
        tracker.trackVideoStop(9500);
        tracker.trackStop();

        Analytics.Hit start = ReaderSupport.waitForHit("OverlayStart");
        assertEquals("clip", start.data.get("dps.rich.id"));
        assertEquals("video", String.valueOf(start.data.get("dps.rich.type")));
        assertEquals("userInitiated", String.valueOf(start.data.get("dps.rich.engagement")));
        assertEquals("fixed-layout", start.data.get("dps.article.name"));
        ReaderSupport.waitForHit("OverlayStop");
        Analytics.Hit close = ReaderSupport.waitForHit("close");
        ReaderSupport.analyticsHandled();
        StringBuilder calls = new StringBuilder();
        for (Analytics.Hit hit : Analytics.getTrackedHits()) {
            if (hit.type.equals("media")) {
                calls.append(hit.name).append('@').append(hit.data.get("a.media.offset")).append(' ');
            }
        }
        assertEquals("open@0.0 play@0.0 stop@4.0 play@4.0 stop@10.0 close@10.0 ", calls.toString());
        assertEquals("clip", close.data.get("a.media.name"));
        assertEquals(10.0, close.data.get("a.media.length"));
        assertEquals(Arrays.asList(25, 50, 75), close.data.get("a.media.milestones"));
        assertEquals(true, close.data.get("a.media.complete"));
    }

    @Test
    public void thePromptHoldsEventsUntilTheReaderAllows() throws Exception {
        ReaderSupport.setSetting("Analytics/ShowOptInDialog", "true");
        ReaderSupport.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the opt-in prompt", prompt);
        assertEquals(_app.getString(R.string.alert_enable_tracking), String.valueOf(shadowOf(prompt).getMessage()));
        ReaderSupport.analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue("held while unanswered", ReaderSupport.hits("AppStartup").isEmpty());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderSupport.waitForHit("AppStartup");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean(_app.getString(R.string.pref_track_usage), false));
    }

    @Test
    public void aDeclinedPromptDropsEventsUntilUsageTrackingIsAllowed() throws Exception {
        ReaderSupport.setSetting("Analytics/ShowOptInDialog", "true");
        ActivityController<CollectionActivity> collection = ReaderSupport.launch();
        CollectionActivity activity = collection.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ReaderSupport.tap(activity, "Welcome Start here");
        ReaderSupport.analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue("dropped: " + Analytics.getTrackedHits(), ReaderSupport.hits("AppStartup").isEmpty() && ReaderSupport.hits("ArticleClick").isEmpty());
        activity.onBackPressed();

        ReaderSupport.tapInSettings(collection, _app.getString(R.string.pref_track_usage_title));
        ReaderSupport.analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, com.adobe.mobile.Config.getPrivacyStatus());
        ReaderSupport.tap(activity, "Metered Story A few free reads a month");
        assertEquals("metered", ReaderSupport.waitForHit("ArticleClick").data.get("dps.article.name"));
        assertEquals(1, ReaderSupport.hits("ArticleClick").size());
    }

    @Test
    public void turningUsageTrackingOffStopsEvents() {
        ActivityController<CollectionActivity> collection = ReaderSupport.launch();
        CollectionActivity activity = collection.get();
        ReaderSupport.waitForHit("AppStartup");

        ReaderSupport.tapInSettings(collection, _app.getString(R.string.pref_track_usage_title));
        ReaderSupport.tap(activity, "Welcome Start here");
        ReaderSupport.analyticsHandled();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, com.adobe.mobile.Config.getPrivacyStatus());
        assertTrue(ReaderSupport.hits("ArticleClick").isEmpty() && ReaderSupport.hits("ArticleView").isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(_app).getBoolean(_app.getString(R.string.pref_track_usage), true));
    }
}
