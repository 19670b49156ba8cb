package com.adobe.dps.viewer.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reading an HTML article: from its card to the Cordova web view on the downloaded files with the
 * viewer's bridge scripts, and the rules of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HtmlArticleTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void theCardOpensTheDownloadedArticleWithTheBridgeAndItsScrollPositionIsKept() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView web = HtmlArticles.open(activity, "Welcome Start here", "Welcome");

        // The web view loads the article's index from the files downloaded for it.
        Uri index = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("file", index.getScheme());
        File folder = new File(index.getPath()).getParentFile();
        assertTrue(new String(Files.readAllBytes(new File(folder, "index.html").toPath()), StandardCharsets.UTF_8).contains("<h1>Welcome</h1>"));
        assertTrue(new File(folder, "style.css").isFile());
        assertTrue(new File(folder, "images/photo.png").isFile());

        // Its page gets the bridge: the JS interface, and (legacy content: nothing when the page
        // starts) the bridge scripts once it has loaded; then, being in view, its onAppear.
        assertTrue(shadowOf(web).getJavascriptInterface("_adobedps_native_overlay") instanceof DpsWebViewJavascriptInterface);
        List<String> scripts = RecordingWebView.of(web).scripts;
        String url = shadowOf(web).getLastLoadedUrl();
        web.getWebViewClient().onPageStarted(web, url, null);
        assertEquals(Collections.emptyList(), scripts);
        web.getWebViewClient().onPageFinished(web, url);
        assertEquals(Arrays.asList(HtmlArticles.asset("webview_jupiter/adobe_event_bridge.js"),
                HtmlArticles.asset("webview_jupiter/adobedps_walk_dom_elements.js"),
                HtmlArticles.asset("webview_shared/adobedps_new_windows.js")), scripts.subList(0, 3));
        assertTrue(scripts.get(3).contains("window.onAppear()"));

        // The reader scrolls, goes back to the browse page and opens the article again: a new web
        // view, at the same place.
        web.scrollTo(0, 300);
        ViewerTestSupport.back(activity);
        DpsSystemWebView again = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        assertFalse(again == web);
        HtmlArticles.pageLoaded(again);
        assertEquals(300, again.getScrollY());
    }

    @Test
    public void migratedContentGetsTheEarlyBridgeAsItsPageStarts() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView web = HtmlArticles.openFromMore(activity, "Inside the Collection One level down", "Inside the Collection");

        List<String> scripts = RecordingWebView.of(web).scripts;
        String url = shadowOf(web).getLastLoadedUrl();
        web.getWebViewClient().onPageStarted(web, url, null);
        assertEquals(Collections.singletonList(HtmlArticles.asset("webview_migrated/adobe_event_bridge_early.js")), scripts);
        web.getWebViewClient().onPageFinished(web, url);
        assertEquals(Arrays.asList(HtmlArticles.asset("webview_migrated/adobe_event_bridge.js"),
                HtmlArticles.asset("webview_migrated/adobedps_walk_dom_elements.js"),
                HtmlArticles.asset("webview_shared/adobedps_new_windows.js")), scripts.subList(1, 4));
    }

    @Test
    public void theBridgeGivesVerticalMovesToTheArticleEvenWithoutATitle() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView web = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        HtmlArticles.pageLoaded(web);
        DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");

        assertTrue(bridge.api15CanScroll(0, 0, 1, 8));
        assertFalse(bridge.api15CanScroll(0, 0, 8, 1));
        // An article without a title leaves the web view without a description.
        web.setContentDescription(null);
        assertTrue(bridge.api15CanScroll(0, 0, 1, 8));
        assertFalse(bridge.api15CanScroll(0, 0, 8, 1));
    }
}
