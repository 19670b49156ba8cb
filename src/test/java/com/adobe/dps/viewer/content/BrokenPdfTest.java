/*
 * Checks how PDF pages fail: a renderer for a missing or corrupt file ends in a cancelled render
 * with no page or links, and a later render of the same path succeeds once a whole file is there.
 * The second test opens the fixed-layout article from the browse page while the server holds a
 * truncated copy of its PDF. There it expects every page layer hidden, an "Invalid PDF file" log
 * under the tag "PDF", the loading screen still up, and swiping to the next article still working.
 * The broken file is written once per class, before either test.
 */
package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.image.RefCountedBitmap;

import org.junit.ClassRule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Error paths of PDF pages: a missing or broken PDF file renders nothing (quietly, as a cancelled
 * render) and is not kept open, so the file renders once it is whole; an article whose PDF is
 * broken opens with its pages left blank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrokenPdfTest {
    /**
     * Path relative to the server's data root; the same relative path is used inside the
     * repository's demo data.
     */
    private static final String PDF = "publications/demo/articles/fixed-layout/contents/pages.pdf";
    /**
     * The intact demo PDF, read to build the broken copy and copied whole into place in the first
     * test.
     */
    private static final Path DEMO_PDF = Paths.get("stubs/server/demo").resolve(PDF);

    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    /** The demo publication's fixed-layout PDF broken on the server. */
    @BeforeClass
    public static void breakThePdf() throws Exception {
        byte[] pdf = Files.readAllBytes(DEMO_PDF);
        // ISO-8859-1 maps each byte to one char and back unchanged, so only the first 300 bytes
        // survive, with their header marker altered.
        Files.write(server.data().resolve(PDF), new String(pdf, 0, 300, StandardCharsets.ISO_8859_1)
                .replace("%PDF-", "%XYZ-").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aMissingOrBrokenPdfRendersNothingAndIsNotKeptOpen() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        RendererFactory renderers = app.getApplicationGraph().get(RendererFactory.class);
        // The file does not exist yet, so the first render sees a missing file.
        File file = new File(app.getFilesDir(), "pages.pdf");
        // Page 1 of a 768x1024 page; these dimensions set the rendered bitmap's size checked
        // below.
        PdfAsset asset = new PdfAsset(Uri.fromFile(file), "pages.pdf#1", 1, new Dimension(768, 1024));
        // One worker thread runs each render, and the test blocks on it with get().
        ExecutorService renderThread = Executors.newSingleThreadExecutor();
        try {
            // Missing, then not a PDF: the render is cancelled, with no page and no links.
            assertCancelled(renderers.rendererForAsset(asset), renderThread);
            Files.write(file.toPath(), "not a PDF".getBytes(StandardCharsets.US_ASCII));
            assertCancelled(renderers.rendererForAsset(asset), renderThread);
            // A failed render leaves the asset's links unset.
            assertNull(asset.hyperLinks);

            // Once the file is whole, the page renders: the broken document was not kept.
            Files.copy(DEMO_PDF, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            AbstractRenderer renderer = renderers.rendererForAsset(asset);
            // The same asset and path that failed twice now render, showing no broken document was
            // held.
            RefCountedBitmap page = renderThread.submit(renderer::render).get();
            assertEquals(768, page.getBitmap().getWidth());
            assertEquals(1024, page.getBitmap().getHeight());
            // The demo PDF's page 1 carries two links.
            assertEquals(2, asset.hyperLinks.length);
            page.release();
            // Releasing the bitmap and unloading the renderer ends the test with nothing held
            // open.
            renderer.unload();
        } finally {
            // Shut down in finally so the worker thread ends even when an assertion fails.
            renderThread.shutdown();
        }
    }

    @Test
    public void anArticleWithABrokenPdfOpensWithItsPagesBlank() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        // Gives the failed PDF load time to finish before the page is inspected.
        reader.settle(2000);

        View page1 = reader.onScreen(reader.view("Fixed Layout, page 1"));
        assertNotNull("the article is open on page 1", page1);
        ViewGroup layers = (ViewGroup) page1;
        for (int i = 0; i < layers.getChildCount(); i++) {
            // Every layer of page 1 must be hidden, since the PDF drew nothing.
            assertFalse("nothing drawn on page 1", layers.getChildAt(i).isShown());
        }
        assertTrue(ShadowLog.getLogsForTag("PDF").stream().anyMatch(log -> log.msg.startsWith("Invalid PDF file")));
        // The article waits under its loading screen, and the reader can go on to the next one.
        ViewGroup article = (ViewGroup) page1.getParent().getParent().getParent();
        View loading = null;
        for (int i = 0; i < article.getChildCount(); i++) {
            if (article.getChildAt(i) instanceof SplashScreenView) {
                // Keeps the last splash screen among the article view's children; the article is
                // three parents above the page.
                loading = article.getChildAt(i);
            }
        }
        assertTrue(loading.isShown());
        reader.swipe(300, 420, 20, 420);
        // The article has moved on once page 1 sits more than 300 pixels left of the screen.
        reader.waitUntil("the next article", () -> FixedLayoutArticleTest.left(reader.view("Fixed Layout, page 1")) < -300);
    }

    private static void assertCancelled(AbstractRenderer renderer, ExecutorService renderThread) throws InterruptedException {
        try {
            // The render must throw; get() wraps what it threw in an ExecutionException.
            renderThread.submit(renderer::render).get();
            // Thrown inside the try but not caught below, so it fails the test while finally still
            // unloads.
            throw new AssertionError("A page was rendered");
        } catch (ExecutionException e) {
            assertTrue("cancelled, not " + e.getCause(), e.getCause() instanceof CancellationException);
        } finally {
            // Unloading in every case lets the next render open the file afresh.
            renderer.unload();
        }
    }
}
