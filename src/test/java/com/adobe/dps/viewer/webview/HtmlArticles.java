package com.adobe.dps.viewer.webview;

import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import org.apache.cordova.PluginManager;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A reader's steps through the HTML articles of the demo publication, for the tests of the web
 * views: a card's tap, the article's web view, the element in focus, and what the WebView itself
 * would do (Robolectric's WebView loads nothing and fires no page callbacks).
 */
public final class HtmlArticles {
    private HtmlArticles() {
    }

    /** A tap on the card with the description (on the browse page in view), then that article's web view. */
    public static DpsSystemWebView open(CollectionActivity activity, String card, String title) {
        ViewerTestSupport.click(activity, card);
        return webView(activity, title);
    }

    /** An article of the More Stories collection: its browse page brought into view, then its card. */
    public static DpsSystemWebView openFromMore(CollectionActivity activity, String card, String title) {
        waitFor("the top-level browse pages", () -> focus(activity) != null);
        activity.navigateTo(Uri.parse("navto://collection/more"));
        waitFor("the page of more", () -> "more".equals(focusName(activity)));
        return open(activity, card, title);
    }

    /** The Links and Scripts article of More Stories, opened and loaded. */
    public static DpsSystemWebView openLinks(CollectionActivity activity) {
        DpsSystemWebView links = openFromMore(activity, "Links and Scripts Links, buttons and scripts", "Links and Scripts");
        pageLoaded(links);
        return links;
    }

    /** The shown web views of articles. */
    public static List<DpsSystemWebView> webViews(CollectionActivity activity) {
        return ViewerTestSupport.shown(activity.getWindow().getDecorView(), DpsSystemWebView.class);
    }

    /** Waits for the focused article to be the named one, then returns its loaded web view. */
    public static DpsSystemWebView webView(CollectionActivity activity, String title) {
        DpsSystemWebView[] found = {null};
        waitFor("the web view of " + title, () -> {
            CollectionElement focus = focus(activity);
            if (focus == null || !title.equals(focus.getContentElement().getTitle())) {
                return false;
            }
            for (DpsSystemWebView w : webViews(activity)) {
                String url = shadowOf(w).getLastLoadedUrl();
                if (title.contentEquals(w.getContentDescription()) && url != null && !"about:blank".equals(url)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The element in focus in the activity's collection fragment, or null before it has one. */
    public static CollectionElement focus(CollectionActivity activity) {
        CollectionFragment fragment = (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
        CollectionContext context = fragment == null ? null : fragment.getCollectionContext();
        return context == null ? null : context.getCollectionElementInFocus();
    }

    /** The name of the entity in focus, or null. */
    public static String focusName(CollectionActivity activity) {
        CollectionElement focus = focus(activity);
        return focus == null ? null : focus.getContentElement().getName();
    }

    /** What the WebView does once it has loaded its page: the client's page callbacks. */
    public static void pageLoaded(DpsSystemWebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        waitFor("the page's load to settle", () -> true);
    }

    /** The text of one of the app's assets. */
    public static String asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The Cordova plugin manager of the web view the app built. */
    public static PluginManager pluginManager(DpsSystemWebView webView) throws ReflectiveOperationException {
        Field engine = DpsSystemWebView.class.getDeclaredField("_engine");
        engine.setAccessible(true);
        return ((DpsSystemWebViewEngine) engine.get(webView)).getCordovaWebView().getPluginManager();
    }
}
