package com.adobe.dps.viewer.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils;
import com.adobe.dps.viewer.push.DpsFcmListenerService;
import com.adobe.dps.viewer.webview.HtmlArticles;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Deep links into CollectionActivity, found through the package manager as the system finds them:
 * a dps.demo link naming an article and its view, the NAVTO action (as the pinning notification
 * sends it; a plain VIEW of a navto: URI is not the app's), and a push message's intent; then how a
 * dps.* link names its target.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void aDpsLinkOpensItsArticleAndAPushMessageIsTakenInWhileReading() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dps.demo://open?viewRef=/publication/demo/view/more&entityRef=/publication/demo/article/links;1709629200"));
        ActivityController<CollectionActivity> controller = open(link);
        CollectionActivity activity = controller.get();
        HtmlArticles.webView(activity, "Links and Scripts");

        // The notification of a push message brings its data as extras.
        Intent push = new Intent(activity, CollectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("message", "The spring issue is out").putExtra(DpsFcmListenerService.INTENT_SOURCE, DpsFcmListenerService.PUSH);
        controller.newIntent(push);
        assertEquals("The spring issue is out", activity.getIntent().getStringExtra("message"));
        ViewerTestSupport.pause(500);
        assertEquals("links", HtmlArticles.focusName(activity));
    }

    @Test
    public void onlyTheNavToActionOpensANavToTarget() throws Exception {
        CollectionActivity activity = open(new Intent("dps.action.NAVTO", Uri.parse("navto://article/welcome"))).get();
        HtmlArticles.webView(activity, "Welcome");
        assertNull(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("navto://article/welcome"))));
    }

    private static ResolveInfo resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** Starts, from a cold start, the activity that the package manager finds for the intent. */
    private static ActivityController<CollectionActivity> open(Intent intent) {
        ResolveInfo target = resolve(intent);
        assertNotNull("an activity for " + intent, target);
        assertEquals(CollectionActivity.class.getName(), target.activityInfo.name);
        return ViewerTestSupport.launch(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    private static String navTo(String link) {
        CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);
        return utils.getNavToFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void aDpsLinkNamesAnArticleOrViewOfThisProject() {
        assertEquals("navto://collection/more/article/links",
                navTo("dps.demo://open?viewRef=/publication/demo/view/more;1&entityRef=/publication/demo/article/links;2"));
        assertEquals("navto://article/links", navTo("dps.demo://open?entityRef=publication/demo/article/links"));
        assertEquals("navto://collection/more", navTo("dps.other://?viewRef=/publication/demo/view/more"));
        // Another project's entity, the wrong kind of entity, a path of another length, no entity,
        // another scheme: no link.
        assertNull(navTo("dps.demo://open?entityRef=/publication/sandbox/article/hello"));
        assertNull(navTo("dps.demo://open?entityRef=/publication/demo/view/more"));
        assertNull(navTo("dps.demo://open?entityRef=/publication/demo/article/links/more"));
        assertNull(navTo("dps.demo://open"));
        assertNull(navTo("https://example.com/?entityRef=/publication/demo/article/links"));
    }
}
