package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.InAppBrowserActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job: a PDF article from the app's start. The fixed-layout article's pages are laid out at the
 * screen's width, drawn through the PDF renderer and turned by the page scroller; in the PDF
 * article shown at the screen's width, taps on its PDF links follow them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutArticleTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void pagesAreLaidOutDrawnAndTurnedByTheScroller() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        int screenWidth = reader.activity.getWindow().getDecorView().getWidth();

        // The 768x1024 page fits the screen's width; the PDF renderer's page is on its canvas.
        View page1 = reader.onScreen(reader.view("Fixed Layout, page 1"));
        assertNotNull("page 1 on the screen", page1);
        assertEquals(screenWidth, page1.getWidth());
        assertEquals(Math.round(1024f * screenWidth / 768), page1.getHeight(), 1);
        AssetView drawn = drawnPdfPageOf(reader, page1);
        assertEquals(page1.getHeight(), drawn._canvasBitmap.getBitmap().getHeight(), 1);
        assertEquals(Color.WHITE, drawn._canvasBitmap.getBitmap().getPixel(screenWidth / 2, page1.getHeight() - 2));
        assertNull("page 2 waits to the right", reader.onScreen(reader.view("Fixed Layout, page 2")));

        // A swipe to the left snaps to page 2, with page 2's own overlays.
        reader.swipe(screenWidth - 20, 420, 20, 420);
        View page2 = reader.onScreen(reader.view("Fixed Layout, page 2"));
        assertNotNull("page 2 on the screen", page2);
        drawnPdfPageOf(reader, page2);
        assertTrue("page 2's video overlay on the screen", left(reader.view("Video overlay")) >= 0);
        assertNull(reader.onScreen(reader.view("Fixed Layout, page 1")));

        // And back.
        reader.swipe(20, 420, screenWidth - 20, 420);
        assertNotNull(reader.onScreen(reader.view("Fixed Layout, page 1")));
    }

    @Test
    public void tapsOnPdfLinksFollowThemToThePageTheWebAndTheWelcomeArticle() throws Exception {
        Reader reader = Reader.start().openMoreStoriesArticle("PDF Pages");
        View page1 = reader.view("PDF Pages, page 1");
        View page2 = reader.view("PDF Pages, page 2");
        int page2Top = top(page2);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // "Open example.com" (URI action) opens the in-app browser.
        tapPdf(reader, page1, 400, 800, 720, 860);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/", browser.getStringExtra("url"));

        // "Go to page 2" (a destination in the document) scrolls page 2 up.
        tapPdf(reader, page1, 40, 800, 360, 860);
        assertTrue("page 2 scrolled up from " + page2Top + " to " + top(page2), top(page2) < page2Top / 2);

        // "Open the welcome article" (a navto: URI) opens that article.
        tapPdf(reader, page2, 400, 90, 720, 140);
        reader.waitUntil("the welcome article", () -> reader.onScreen(reader.view("Welcome")) != null);
    }

    /** The layer of a page that the PDF renderer draws, once it has drawn the page. */
    static AssetView drawnPdfPageOf(Reader reader, View page) {
        AssetView[] layer = {null};
        reader.waitUntil("the PDF page drawn", () -> (layer[0] = pdfPageOf(page)) != null && layer[0]._canvasBitmap != null);
        return layer[0];
    }

    /** The shown layer of a page that the PDF renderer draws, or null. */
    static AssetView pdfPageOf(View page) {
        ViewGroup layers = (ViewGroup) page;
        for (int i = 0; i < layers.getChildCount(); i++) {
            View layer = layers.getChildAt(i);
            if (layer.isShown() && layer instanceof AssetView && ((AssetView) layer)._renderer instanceof PdfAssetRenderer) {
                return (AssetView) layer;
            }
        }
        return null;
    }

    static int left(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    /** Taps the middle of a rectangle given in the page's units (points from its top left). */
    static void tapPdf(Reader reader, View page, float left, float top, float right, float bottom) {
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        float scale = page.getWidth() / 768f;
        reader.tap(at[0] + (left + right) / 2 * scale, at[1] + (top + bottom) / 2 * scale);
    }
}
