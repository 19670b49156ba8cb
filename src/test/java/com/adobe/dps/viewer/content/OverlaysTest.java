package com.adobe.dps.viewer.content;

import static com.adobe.dps.viewer.ViewerTestSupport.installActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.content.overlays.ButtonOverlayView;
import com.adobe.dps.viewer.content.overlays.MultiStateOverlayView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job: the overlays of the fixed-layout article answer the reader. Page 1: the image, the web
 * overlay, the slideshow (its next button, a button bound to change its state, swipes, tap to play,
 * double tap to reset) and the link buttons (navto, and a web link behind its confirmation).
 * Page 2: the scrollable frame, the image sequence and the pan and zoom image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws Exception {
        server.restoreData();
    }

    @Test
    public void slideshowChangesStateByButtonsSwipesAndTaps() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        MultiStateOverlayView slideshow = reader.view(MultiStateOverlayView.class);
        assertTrue(slideshow.isShown());
        assertEquals(0, slideshow.getCurrentViewIndex());

        // The slideshow's own next button, then a button bound to change its state to the last.
        reader.tap(slideshowNextButton(reader));
        showsSlide(reader, slideshow, 1);
        reader.tap(reader.view("Button: show the last slide"));
        showsSlide(reader, slideshow, 2);

        // Swipes go round: on from the last slide to the first, and back again.
        float[] c = Reader.center(slideshow);
        reader.swipe(c[0] + 50, c[1], c[0] - 50, c[1]);
        showsSlide(reader, slideshow, 0);
        reader.swipe(c[0] - 50, c[1], c[0] + 50, c[1]);
        showsSlide(reader, slideshow, 2);

        // A tap plays the slides, a second tap stops them, a double tap resets to the first.
        reader.tap(slideshow);
        int before = slideshow.getCurrentViewIndex();
        reader.waitUntil("the slides to play on", () -> slideshow.getCurrentViewIndex() != before);
        reader.tap(slideshow);
        int stopped = slideshow.getCurrentViewIndex();
        reader.settle(5000);
        assertEquals("the slideshow stopped", stopped, slideshow.getCurrentViewIndex());
        reader.doubleTap(slideshow);
        showsSlide(reader, slideshow, 0);
    }

    /** A slideshow in reversed image order starts on its last slide, and its next button steps back. */
    @Test
    public void reversedSlideshowsNextButtonStepsBack() throws Exception {
        server.edit("publications/demo/articles/fixed-layout/contents/overlays.xml", "<swipeStop>false</swipeStop>",
                "<swipeStop>false</swipeStop><reverseImageOrder>true</reverseImageOrder>");
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        MultiStateOverlayView slideshow = reader.view(MultiStateOverlayView.class);
        showsSlide(reader, slideshow, 2);
        reader.tap(slideshowNextButton(reader));
        reader.waitUntil("another slide", () -> slideshow.getCurrentViewIndex() != 2);
        assertEquals("the slide before", 1, slideshow.getCurrentViewIndex());
    }

    private static void showsSlide(Reader reader, MultiStateOverlayView slideshow, int index) {
        reader.waitUntil("slide " + index, () -> slideshow.getCurrentViewIndex() == index);
    }

    @Test
    public void imageWebOverlayAndLinkButtons() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        WebView web = null;
        for (WebView w : reader.views(WebView.class)) {
            if ("Web overlay".contentEquals(w.getContentDescription())) {
                web = w;
            }
        }
        assertTrue("the web overlay loads its page", shadowOf(web).getLastLoadedUrl().endsWith("/web/overlay.html"));
        assertFalse("the page waits for it", web.isShown());
        reader.finishWebPages();
        assertTrue("the web overlay is shown once its page has loaded", web.isShown());
        reader.waitForView("the image overlay", "Image overlay");

        // A web link that opens outside the app asks first: "No" stays, "Yes" opens the browser.
        // The device's web browser, for web links opened outside the app.
        installActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), "com.example.browser", "com.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        reader.tap(reader.view("Link: open example.com"));
        reader.waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(reader.activity.getString(R.string.openExternalLinkDialogTitle), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        reader.settle(300);
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ShadowAlertDialog.reset();
        reader.tap(reader.view("Link: open example.com"));
        reader.waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestDialog() != null);
        confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reader.settle(300);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());

        // The navto: button opens the welcome article.
        reader.tap(reader.view("Button: open the welcome article"));
        reader.waitUntil("the welcome article", () -> reader.onScreen(reader.view("Welcome")) != null);
    }

    @Test
    public void pageTwoFrameScrollsSequenceTurnsAndImagePans() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        reader.swipe(300, 420, 20, 420);
        assertNotNull(reader.onScreen(reader.view("Fixed Layout, page 2")));

        // The scrollable frame scrolls its tall content up.
        ScrollView2D frame = (ScrollView2D) reader.view("Scrollable frame");
        float[] c = Reader.center(frame);
        reader.swipe(c[0], c[1] + 40, c[0], c[1] - 40);
        assertTrue("the frame scrolled", frame.getScrollY() > 0);

        // Each swipe over the image sequence shows another of its frames.
        View sequence = reader.view("Image sequence");
        c = Reader.center(sequence);
        int blank = reader.colorAt(sequence);
        reader.drag(c[0] + 40, c[1], c[0] - 40, c[1]);
        int first = reader.colorAt(sequence);
        assertNotEquals("a frame is shown", blank, first);
        reader.drag(c[0] + 40, c[1], c[0] - 40, c[1]);
        assertNotEquals("another frame is shown", first, reader.colorAt(sequence));

        // The pan and zoom image shows on a tap, pans with a drag and hides on a double tap.
        ScrollView2D pan = (ScrollView2D) reader.view("Pan and zoom");
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
        reader.tap(pan);
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        c = Reader.center(pan);
        reader.swipe(c[0] + 30, c[1], c[0] - 30, c[1]);
        assertTrue("the image panned", pan.getScrollX() > 0);
        reader.doubleTap(pan);
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
        assertEquals(0, pan.getScrollX());
    }

    /** The button the slideshow's layout adds for its next slide. */
    private static View slideshowNextButton(Reader reader) {
        for (ButtonOverlayView button : reader.views(ButtonOverlayView.class)) {
            if (button.getData().id.endsWith("nextSlide")) {
                return button;
            }
        }
        throw new AssertionError("No next button");
    }
}
