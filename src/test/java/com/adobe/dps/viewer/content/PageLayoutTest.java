package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The rules that lay out a PDF article's pages as tiles: fit to screen, each page is scaled into
 * its slot of the article's size and centered (pages side by side for a horizontal article), and
 * its overlays move with it; otherwise pages are scaled to the article's width and stacked, with no
 * overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLayoutTest {
    /** A 768x1024 page, then a landscape 1024x768 page, in a 768x1024 horizontal article. */
    private static final String ARTICLE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<article version=\"1.7.0\" width=\"768\" height=\"1024\" layout=\"horizontal\" smoothScrolling=\"false\"><content>\n"
            + "<page><rendition type=\"pdf\" href=\"pages.pdf#1\" width=\"768\" height=\"1024\" role=\"content\"/></page>\n"
            + "<page><rendition type=\"pdf\" href=\"pages.pdf#2\" width=\"1024\" height=\"768\" role=\"content\"/></page>\n"
            + "</content></article>\n";

    /** An image at 100,100 (200x100) on page 2, in the page stack's coordinates (page 2 from y 1024). */
    private static final String OVERLAYS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<overlays><overlay id=\"photo\" type=\"image\" x=\"100\" y=\"1124\" width=\"200\" height=\"100\"><data>"
            + "<overlayAsset width=\"200\" height=\"100\" type=\"raster\">photo.png</overlayAsset></data></overlay></overlays>\n";

    @Test
    public void fitToScreenScalesEachPageIntoItsSlotAndMovesItsOverlays() throws Exception {
        List<Tile> tiles = layOut(true);

        assertEquals(new Rect(0, 0, 768, 1024), tiles.get(0).bounds);
        // Page 2 is scaled by 768/1024 to 768x576 and centered in the second slot: 224 above and below.
        assertEquals(new Rect(768, 224, 1536, 800), tiles.get(1).bounds);
        assertTrue(tiles.get(0).overlays.isEmpty());
        Overlay photo = tiles.get(1).overlays.get(0);
        assertEquals(new Rect(768 + 75, 224 + 75, 768 + 75 + 150, 224 + 75 + 75), photo.bounds);
    }

    @Test
    public void otherwisePagesStackAtTheArticleWidthWithoutOverlays() throws Exception {
        List<Tile> tiles = layOut(false);

        assertEquals(new Rect(0, 0, 768, 1024), tiles.get(0).bounds);
        assertEquals(new Rect(0, 1024, 768, 1024 + 576), tiles.get(1).bounds);
        assertTrue(tiles.get(0).overlays.isEmpty());
        assertTrue(tiles.get(1).overlays.isEmpty());
    }

    private static List<Tile> layOut(boolean fitToScreen) throws Exception {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.isFitToScreen = fitToScreen;
        ArticleXmlReader reader = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(ArticleXmlReader.class);
        ArticleDescriptor laidOut = reader.readArticleXml(new Article(descriptor),
                new ByteArrayInputStream(ARTICLE_XML.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(OVERLAYS_XML.getBytes(StandardCharsets.UTF_8)),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "article"), false);
        assertEquals(2, laidOut.tiles.size());
        return laidOut.tiles;
    }
}
