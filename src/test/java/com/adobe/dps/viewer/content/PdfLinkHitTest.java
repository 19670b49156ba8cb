package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit testing of PDF links: a tap follows a link only inside the link's rectangle as drawn, also
 * when the page is drawn in parts (each part keeps the links of its own region, moved to its
 * origin), and when a view draws the whole page without a region.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfLinkHitTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    @Config(qualifiers = "land")
    public void aLinkInTheLowerPartOfASplitPageIsHitWhereItIsDrawn() throws Exception {
        Reader reader = Reader.start().openMoreStoriesArticle("PDF Pages");
        // The screen is wider than high: page 1 is drawn in parts, one below the other.
        List<View> parts = new ArrayList<>();
        for (View v : reader.views(View.class)) {
            if (v instanceof CrossfadeView && "PDF Pages, page 1".contentEquals(v.getContentDescription())) {
                parts.add(v);
            }
        }
        assertTrue("page 1 in parts: " + parts.size(), parts.size() > 1);
        View page1 = parts.get(0);
        View page2 = reader.view("PDF Pages, page 2");

        // Scroll the "Go to page 2" link (page units 40,800 to 360,860, in the lower part) up.
        reader.drag(200, 300, 200, 50);
        int page2Top = FixedLayoutArticleTest.top(page2);

        // Just below the link nothing happens; on it, page 2 comes up.
        FixedLayoutArticleTest.tapPdf(reader, page1, 40, 866, 360, 876);
        assertEquals(page2Top, FixedLayoutArticleTest.top(page2));
        FixedLayoutArticleTest.tapPdf(reader, page1, 40, 800, 360, 860);
        assertTrue("page 2 came up", FixedLayoutArticleTest.top(page2) < page2Top - 100);
    }

    @Test
    public void aViewOfTheWholePageWithoutRegionHitsItsLinks() throws Exception {
        Reader reader = Reader.start().openMoreStoriesArticle("PDF Pages");
        View page2 = reader.view("PDF Pages, page 2");
        int page2Top = FixedLayoutArticleTest.top(page2);
        PdfAssetView shown = (PdfAssetView) FixedLayoutArticleTest.drawnPdfPageOf(reader, reader.view("PDF Pages, page 1"));

        // The whole of page 1 in one view, its renderer given no sub-page region, at scale 1.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        RendererFactory renderers = app.getApplicationGraph().get(RendererFactory.class);
        PdfAsset asset = (PdfAsset) shown._asset;
        PdfAssetView whole = new PdfAssetView(shown._context, asset, (PdfAssetRenderer) renderers.rendererForAsset(asset),
                LoadPriority.ContentType.TILE_FOREGROUND, 1, 1, app.getApplicationGraph().get(ContentFactory.class)._signalFactory);
        whole.getLifecycleDelegate().onInView();
        reader.waitUntil("the whole page drawn", () -> whole.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL);

        // Page units: "Go to page 2" spans 40,800 to 360,860.
        assertFalse("a tap below the link", tap(whole, 200, 870));
        assertEquals(page2Top, FixedLayoutArticleTest.top(page2));
        assertTrue("a tap on the link", tap(whole, 200, 830));
        reader.settle(1000);
        assertTrue("page 2 came up", FixedLayoutArticleTest.top(page2) < page2Top / 2);
    }

    private static boolean tap(PdfAssetView view, float x, float y) {
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        return view.getOnDoubleTapListener().onSingleTapConfirmed(up);
    }
}
