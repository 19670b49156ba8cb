/*
 * Checks the settings screen by launching the collection, opening its drawer and clicking the
 * settings entry, then building the SettingsActivity from the intent Robolectric recorded, since
 * started activities are recorded rather than run. Rows are looked up by their title text and
 * walked up to the list's row view, from which the checkbox or summary is read. The privacy policy
 * and acknowledgements rows are checked through the intents their clicks start; the privacy click
 * is also checked as an analytics hit. The class config adds the ShadowGoogleApiAvailability
 * shadow and instruments the gms common package so that the shadow applies there.
 */
package com.adobe.dps.viewer.library.settings;

import static com.adobe.dps.viewer.ViewerTestSupport.click;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.nextStartedActivity;
import static com.adobe.dps.viewer.ViewerTestSupport.setSetting;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.push.ShadowGoogleApiAvailability;
import com.adobe.mobile.Analytics;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The settings screen, opened from the collection's drawer: privacy policy (only when the
 * PrivacyPolicyUrl setting has one), acknowledgements with the bundled text, usage tracking, push
 * notifications, version and build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class SettingsTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();
    /**
     * The application supplies the string resources used to find rows by title.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsScreenFromTheDrawer() {
        CollectionActivity collection = launch().get();
        click(collection, "Open navigation drawer");
        // Lets the drawer open before its settings item is clicked.
        frames(collection, 1000);
        click(collection, _app.getString(R.string.menu_settings));
        Intent started = nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the recorded intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        frames(settings, 100);

        // Usage tracking and push notifications are both checked by default.
        assertTrue(checkBox(settings, R.string.pref_track_usage_title).isChecked());
        assertTrue(checkBox(settings, R.string.pref_push_notification_title).isChecked());

        click(settings, _app.getString(R.string.pref_privacy_policy_title));
        Intent privacy = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy row opens the URL held in the PrivacyPolicyUrl setting with a view intent.
        assertEquals(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).getString("PrivacyPolicyUrl"),
                privacy.getDataString());
        // The same click is reported as a URLClick hit carrying the URL and the in-device browser
        // destination.
        Analytics.Hit click = waitForHit("URLClick");
        assertEquals(privacy.getDataString(), click.data.get("dps.rich.url"));
        assertEquals("InDeviceBrowser", String.valueOf(click.data.get("dps.rich.destination")));

        ListView list = settings.findViewById(android.R.id.list);
        // A ListView only builds views for rows near what is shown, so the About rows must be
        // scrolled into range before row() can find them.
        list.setSelection(list.getCount() - 1); // the reader scrolls down to About
        frames(settings, 100);
        // The build summary is the viewer version followed by the git hash in parentheses.
        assertEquals(_app.getString(R.string.viewerVersion) + " (" + _app.getString(R.string.gitHash) + ")",
                summary(settings, R.string.pref_build_title));
        assertEquals("1.0", summary(settings, R.string.pref_version_title)); // the manifest's versionName

        click(settings, _app.getString(R.string.acknowledgements));
        Intent acknowledgements = nextStartedActivity();
        Activity screen = Robolectric.buildActivity(AcknowledgementActivity.class, acknowledgements).setup().get();
        TextView text = screen.findViewById(R.id.text_view);
        // The screen shows the raw acknowledgement resource rendered as legacy HTML, compared here
        // as plain text.
        assertEquals(Html.fromHtml(bundledAcknowledgements(), Html.FROM_HTML_MODE_LEGACY).toString(), text.getText().toString());
    }

    @Test
    public void withoutAPrivacyPolicyUrlThereIsNoPrivacyPolicyRow() throws Exception {
        // An empty URL removes the privacy row while the acknowledgements row remains.
        setSetting("PrivacyPolicyUrl", "");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        frames(settings, 100);
        assertNull(find(settings, _app.getString(R.string.pref_privacy_policy_title)));
        assertNotNull(find(settings, _app.getString(R.string.acknowledgements)));
    }

    /** The checkbox in the settings row with that title. */
    private CheckBox checkBox(Activity settings, int title) {
        return (CheckBox) row(settings, title).findViewById(android.R.id.checkbox);
    }

    private String summary(Activity settings, int title) {
        return ((TextView) row(settings, title).findViewById(android.R.id.summary)).getText().toString();
    }

    /**
     * The matched title view is walked up its parents until the next parent is the ListView; that
     * ancestor is the whole row.
     */
    private View row(Activity settings, int title) {
        View view = find(settings, _app.getString(title));
        assertNotNull("the settings row " + _app.getString(title), view);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private String bundledAcknowledgements() {
        try (InputStream in = _app.getResources().openRawResource(R.raw.acknowledgement);
             Scanner all = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return all.next();
        } catch (java.io.IOException e) {
            // An IOException, which here can only come from closing the stream, is turned into a
            // test failure.
            throw new AssertionError(e);
        }
    }
}
