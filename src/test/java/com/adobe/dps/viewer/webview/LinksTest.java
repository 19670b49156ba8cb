/*
 * Each test launches the reader against the DemoServer, opens an HTML article through
 * HtmlArticles, and feeds links straight into the web view client's shouldOverrideUrlLoading or
 * the bridge's openInNewWindow, because Robolectric's WebView follows no links itself. Results are
 * read from the focused element's name, the web views shown, the activities started and the texts
 * on screen. waitFor polls for them because navigation completes asynchronously. Every link given
 * to shouldOverrideUrlLoading here must return true, which means the viewer takes it over rather
 * than the page loading it.
 */
package com.adobe.dps.viewer.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.InAppBrowserActivity;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.library.settings.SettingsActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links from an HTML article (navto:, goto:, web links, from the web view and through the JS
 * bridge's new windows), the Back key on the in-collection back stack, and the rules of the links.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    /**
     * The object the page reaches under _adobedps_native_overlay; the cast fails if anything else
     * is registered under that name.
     */
    private static DpsWebViewJavascriptInterface bridge(DpsSystemWebView web) {
        return (DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");
    }

    @Test
    public void linksFromTheArticleOpenTheirTargetsAndBackWalksBack() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView links = HtmlArticles.openLinks(activity);

        // A navto link in the page: the previous article of the collection.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "navto://relative/previous"));
        DpsSystemWebView inside = HtmlArticles.webView(activity, "Inside the Collection");
        HtmlArticles.pageLoaded(inside);

        // A button's new window: an article at an anchor.
        bridge(inside).openInNewWindow("navto://article/links#scripts");
        // The check reads the earlier links web view, so it passes only when that same view loads
        // the URL with the anchor after index.html.
        ViewerTestSupport.waitFor("the links article at its scripts", () ->
                "links".equals(HtmlArticles.focusName(activity)) && shadowOf(links).getLastLoadedUrl().endsWith("index.html#scripts"));

        // Back walks back through the collection; at its first element it leaves the articles.
        ViewerTestSupport.back(activity);
        ViewerTestSupport.waitFor("back at the inside article", () -> "inside".equals(HtmlArticles.focusName(activity)));
        // The first Back returned to the inside article; this one leaves the articles, and no web
        // view is shown any more.
        ViewerTestSupport.back(activity);
        ViewerTestSupport.waitFor("back on the browse page", () -> HtmlArticles.webViews(activity).isEmpty());

        // A goto link: the settings; a web link in a new window: the viewer's browser.
        DpsSystemWebView reopened = HtmlArticles.openFromMore(activity, "Links and Scripts Links, buttons and scripts", "Links and Scripts");
        assertTrue(reopened.getWebViewClient().shouldOverrideUrlLoading(reopened, "goto://ApplicationViewState/settings"));
        assertEquals(new ComponentName(activity, SettingsActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        bridge(reopened).openInNewWindow("https://example.com/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, InAppBrowserActivity.class), browser.getComponent());
        // The page goes to the browser in the "url" extra, the intent InAppBrowserTest builds its
        // activity from.
        assertEquals("https://example.com/", browser.getStringExtra("url"));
    }

    @Test
    public void malformedLinksAreDroppedAndTheReaderStays() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView welcome = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        HtmlArticles.pageLoaded(welcome);
        // Removing index.html leaves the article's folder URL, so missing.html points at a file in
        // that folder that does not exist.
        String folder = shadowOf(welcome).getLastLoadedUrl().replace("index.html", "");

        for (String link : new String[] {
                "navto:welcome", "navto://fixed-layout/page", "navto://collection/home/page/welcome",
                "navto://relative/sideways", "navto://relative/previous", "goto:settings",
                "goto://Nowhere/settings", "goto://DeviceBrowser?url=", folder + "missing.html"}) {
            // Each link must be taken over, yet leave the reader on welcome with no activity
            // started.
            assertTrue(link, welcome.getWebViewClient().shouldOverrideUrlLoading(welcome, link));
            // The pause gives any asynchronous navigation time to happen, so the focus check
            // cannot pass just because it ran too early.
            ViewerTestSupport.pause(200);
            assertEquals(link, "welcome", HtmlArticles.focusName(activity));
            assertNull(link, shadowOf(activity).getNextStartedActivity());
        }
        // Nothing was put on the back stack: Back leaves the article.
        ViewerTestSupport.back(activity);
        ViewerTestSupport.waitFor("the browse page", () -> HtmlArticles.webViews(activity).isEmpty());
    }

    @Test
    public void aLinkToAnUnknownArticleShowsThatItCannotBeFound() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView welcome = HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        assertTrue(welcome.getWebViewClient().shouldOverrideUrlLoading(welcome, "navto://article/nosuch"));
        String notFound = activity.getString(com.adobe.dps.viewer.R.string.content_not_found);
        // An unknown article still counts as handled; the viewer shows its content-not-found text
        // instead.
        ViewerTestSupport.waitFor("the not-found page", () -> ViewerTestSupport.screenTexts(activity).contains(notFound));
    }

    @Test
    public void relativeLinksMoveWithinTheCollection() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView inside = HtmlArticles.openFromMore(activity, "Inside the Collection One level down", "Inside the Collection");
        HtmlArticles.pageLoaded(inside);

        assertTrue(inside.getWebViewClient().shouldOverrideUrlLoading(inside, "navto://relative/next"));
        DpsSystemWebView links = HtmlArticles.webView(activity, "Links and Scripts");
        HtmlArticles.pageLoaded(links);

        // Half way down the current article: the page's height is asked for first.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "navto://relative/current#50%"));
        ViewerTestSupport.waitFor("the page's height to be asked for", () ->
                "document.body.scrollHeight".equals(shadowOf(links).getLastEvaluatedJavascript()));
        shadowOf(links).getLastEvaluatedJavascriptCallback().onReceiveValue("2000");
        assertEquals(1000, links.getScrollY());

        // The parent: the browse page the articles were opened from.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "navto://relative/parent"));
        ViewerTestSupport.waitFor("the browse page", () -> HtmlArticles.webViews(activity).isEmpty());
    }

    @Test
    public void aLinkIntoAnotherCollectionOpensItOverTheArticleAtItsAnchor() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView welcome = HtmlArticles.open(activity, "Welcome Start here", "Welcome");

        // The link names a collection, an article in it and an anchor, and it is opened from an
        // article of another collection.
        assertTrue(welcome.getWebViewClient().shouldOverrideUrlLoading(welcome, "navto://collection/more/article/links#scripts"));
        DpsSystemWebView links = HtmlArticles.webView(activity, "Links and Scripts");
        assertTrue(shadowOf(links).getLastLoadedUrl(), shadowOf(links).getLastLoadedUrl().endsWith("index.html#scripts"));

        // Back landing on Welcome shows that the other collection opened over the article rather
        // than replacing it.
        ViewerTestSupport.back(activity);
        HtmlArticles.webView(activity, "Welcome");
    }

    @Test
    public void gotoLinksReachTheViewer() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        DpsSystemWebView links = HtmlArticles.openLinks(activity);
        // Handlers for share and for the view of that URL, so the chooser and the device browser's
        // intent can resolve.
        ViewerTestSupport.installActivity(new Intent(Intent.ACTION_SEND).setType("text/plain"), "org.example.mail", "org.example.mail.Send");
        ViewerTestSupport.installActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?b=1&c=2")), "org.example.browser", "org.example.browser.Main");

        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "goto://ApplicationViewState/share"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // The device browser gets everything after url=, as it is.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "goto://DeviceBrowser?url=https://example.com/a?b=1&c=2"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a?b=1&c=2", browser.getDataString());

        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "goto://ApplicationViewState/search"));
        // The search link counts as done once a shown SearchView is expanded, that is, no longer
        // iconified.
        ViewerTestSupport.waitFor("the search field", () -> {
            for (SearchView search : ViewerTestSupport.shown(activity.getWindow().getDecorView(), SearchView.class)) {
                if (!search.isIconified()) {
                    return true;
                }
            }
            return false;
        });

        // The library: this collection is not the top level, so the viewer starts over at it.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "goto://ApplicationViewState/library"));
        Intent library = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, CollectionActivity.class), library.getComponent());
        // The new CollectionActivity carries a load_at extra, the place it starts over from.
        assertTrue(library.hasExtra("load_at"));

        // The last view: Back.
        assertTrue(links.getWebViewClient().shouldOverrideUrlLoading(links, "goto://FolioNavigation/lastview"));
        // lastview acts as Back, and since the article was opened from the browse page, no web
        // view remains.
        ViewerTestSupport.waitFor("the browse page", () -> HtmlArticles.webViews(activity).isEmpty());
    }
}
