/*
 * Registers two activities that take ACTION_SEND text/plain before each test. It then opens an
 * article, taps to show the toolbar and clicks share, and inspects the chooser intent the app
 * starts. The notes target arrives as EXTRA_INTENT, and the mail target as the only initial
 * intent. Picking a target is simulated by sending the chooser's result IntentSender with
 * EXTRA_CHOSEN_COMPONENT. The app must then report a SocialShare analytics hit naming the channel.
 */
package com.adobe.dps.viewer.socialshare;

import static com.adobe.dps.viewer.ViewerTestSupport.click;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.nextStartedActivity;
import static com.adobe.dps.viewer.ViewerTestSupport.tap;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Parcelable;
import android.view.View;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.push.ShadowGoogleApiAvailability;
import com.adobe.mobile.Analytics;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Sharing an article from the toolbar: the chooser lists the device's share targets with the
 * article's text and link (the mail app gets its own subject and text), and the target the reader
 * picks is reported to analytics. The device here has Play services, a mail app and a notes app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class ShareTest {
    /**
     * The mail target: picking it must be reported as channel "Mail", and it gets its own subject
     * and text.
     */
    private static final ComponentName MAIL = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
    private static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");

    @ClassRule
    public static final DemoServer server = new DemoServer();
    private final Application _app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The filter needs ACTION_SEND, CATEGORY_DEFAULT and text/plain so that the app's implicit
        // share intent resolves to both activities. addActivityIfNotPresent avoids adding an
        // activity twice if setUp runs again.
        ShadowPackageManager packages = shadowOf(_app.getPackageManager());
        for (ComponentName target : new ComponentName[] {MAIL, NOTES}) {
            packages.addActivityIfNotPresent(target);
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.addDataType("text/plain");
            packages.addIntentFilterForActivity(target, send);
        }
    }

    @Test
    public void shareAnArticleFromTheToolbar() throws Exception {
        CollectionActivity activity = launch().get();
        click(activity, "Welcome Start here");
        // The ArticleView hit marks the article as open before the tap that shows the toolbar.
        waitForHit("ArticleView");
        View page = activity.getWindow().getDecorView();
        tap(activity, page.getWidth() / 2f, page.getHeight() / 2f); // the toolbar shows on a tap
        // The share button may not exist until the toolbar appears, hence the null check.
        waitFor("the share button", () -> {
            View share = activity.findViewById(R.id.social_share_button);
            return share != null && share.isShown();
        });
        activity.findViewById(R.id.social_share_button).performClick();

        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(_app.getString(R.string.chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The link is the server's base URL plus the article's web path, for example baseUrl +
        // "/web/about.html".
        String link = server.baseUrl() + "/web/about.html";
        Intent notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(NOTES, notes.getComponent());
        // The notes target gets the title, one space and then the link.
        assertEquals("Welcome " + link, notes.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Exactly one initial intent is expected, and it is the mail target.
        assertEquals(1, initial.length);
        Intent mail = (Intent) initial[0];
        assertEquals(MAIL, mail.getComponent());
        assertEquals("Welcome", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only containment is checked, since the mail text holds more than the link.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));

        // The reader picks the mail app: the chooser reports it through the app's IntentSender.
        IntentSender result = chooser.getParcelableExtra(chooser.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)
                ? Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER : Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        // Whichever sender extra the chooser carries receives the picked component, as the
        // platform would report it.
        result.sendIntent(_app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, MAIL), null, null);
        Analytics.Hit share = waitForHit("SocialShare");
        // The mail component is expected to be reported as channel "Mail", with the article's name
        // and the publication id.
        assertEquals("Mail", share.data.get("dps.share.channel"));
        assertEquals("welcome", share.data.get("dps.article.name"));
        assertEquals("demo", share.data.get("dps.app.pubId"));
    }
}
