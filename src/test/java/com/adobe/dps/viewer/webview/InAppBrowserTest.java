/*
 * Drives the viewer's browser from start to finish: the bridge of the Links and Scripts article
 * asks for a new window, the intent that call starts is used to build InAppBrowserActivity, and
 * the test then does what the WebView would do. It pushes history entries through the
 * RecordingWebView shadow and reports load progress through the chrome client, so that the action
 * bar's back, forward, refresh and open-externally buttons can be checked. loaded() keeps the
 * shadow's progress in step with each callback.
 */
package com.adobe.dps.viewer.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.InAppBrowserActivity;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The viewer's browser for web links from content: it opens the page, and its back, forward,
 * refresh and open-externally buttons work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppBrowserTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void aWebLinkOpensInTheViewersBrowserWithItsButtons() throws Exception {
        CollectionActivity reader = ViewerTestSupport.launch().get();
        DpsSystemWebView links = HtmlArticles.openLinks(reader);
        ((DpsWebViewJavascriptInterface) shadowOf(links).getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow("https://example.com/");
        Intent opened = shadowOf(reader).getNextStartedActivity();

        // setup() takes the activity through create, start and resume with that intent, which is
        // where the browser gets the URL it loads.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, opened).setup().get();
        WebView page = browser.findViewById(R.id.in_app_web_view);
        assertEquals("https://example.com/", shadowOf(page).getLastLoadedUrl());
        View bar = browser.getSupportActionBar().getCustomView();
        View back = bar.findViewById(R.id.webview_back_button);
        View forward = bar.findViewById(R.id.webview_forward_button);
        View refresh = bar.findViewById(R.id.webview_cancel_refresh_button);

        // The page loads, then the reader follows a link in it (as the WebView does).
        RecordingWebView web = RecordingWebView.of(page);
        // Robolectric's WebView keeps no history of its own, so each load is matched by a pushed
        // entry; back and forward state depends on it.
        web.pushEntryToHistory("https://example.com/");
        // With one entry and the load complete there is nothing to go back to, so back stays
        // disabled.
        loaded(page, 100);
        assertFalse(back.isEnabled());
        assertEquals(browser.getString(R.string.webview_refresh_button), refresh.getContentDescription());
        // False leaves the link to this WebView, so it loads in the browser itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/more"));
        page.loadUrl("https://example.com/more");
        web.pushEntryToHistory("https://example.com/more");
        // At 40 the load is under way, and the same button is described as cancel.
        loaded(page, 40);
        assertEquals(browser.getString(R.string.webview_cancel_button), refresh.getContentDescription());
        loaded(page, 100);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("https://example.com/", page.getUrl());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals("https://example.com/more", page.getUrl());

        refresh.performClick();
        assertEquals(1, web.getReloadInvocations());

        // Open externally: the device's browser, with the page shown.
        ViewerTestSupport.installActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/more")), "org.example.browser", "org.example.browser.Main");
        bar.findViewById(R.id.webview_external_button).performClick();
        // The intent comes from the browser activity, not from the reader.
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.com/more", external.getDataString());
    }

    /** The page reports its load progress, as the WebView does. */
    private static void loaded(WebView page, int progress) {
        // The progress is set before the callback fires, so anything the handler reads through
        // getProgress() matches the reported number.
        RecordingWebView.of(page).progress = progress;
        shadowOf(page).getWebChromeClient().onProgressChanged(page, progress);
    }
}
