package com.adobe.dps.viewer.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

/**
 * Deep links into CollectionActivity: a dps.* link naming an article and its view, the NAVTO action
 * (as the pinning notification sends it), and a push message's intent; then how a dps.* link names
 * its target.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void aDpsLinkOpensItsArticleAndAPushMessageIsTakenInWhileReading() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dps.demo://open?viewRef=/publication/demo/view/more&entityRef=/publication/demo/article/links;1709629200"));
        ActivityController<CollectionActivity> controller = ViewerTestSupport.launch(link);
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
    public void theNavToActionOpensItsTarget() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch(new Intent("dps.action.NAVTO", Uri.parse("navto://article/welcome"))).get();
        HtmlArticles.webView(activity, "Welcome");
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
