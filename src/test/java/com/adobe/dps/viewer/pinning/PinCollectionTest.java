/*
 * Tests pinning the home collection against one DemoServer shared by the class, reading the pin's
 * state from its content description, spoken text, notifications and the database through
 * PinScreen. The first test stalls one story to catch the pin part way. It then stops the server
 * and clears Glide's caches to show the pinned collection opening from the device. The second
 * stops the server to make the pin fail, then retries from the dialog, unpins and pins again. The
 * third checks that an unpinned story is purged once the reader leaves it, while pinned stories
 * stay; both tests that stop the server restart it in a finally block.
 */
package com.adobe.dps.viewer.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.view.OperationProgressWheel;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pinning a collection for offline reading from the app's start: pin, unpin and re-pin, purge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinCollectionTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void pinsTheCollectionAndOpensItWithTheServerStopped() throws Exception {
        // A reader who bought the spring issue may read every story of the home collection.
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        Activity activity = ViewerTestSupport.launch().get();
        View pin = PinScreen.pinButton(activity);
        assertEquals("unpinned", PinScreen.pinState(activity));

        // The last story (on the elements' second page) comes slowly, so the progress shows.
        server.holdRequests(".*/article/archive/contents/.*");
        // PinScreen keeps the pin notification service's controller between polls, so one instance
        // serves all of a test's waits from the click onwards.
        PinScreen screen = new PinScreen();
        pin.performClick();
        Pattern percent = Pattern.compile("(\\d+) percent downloaded");
        // Requiring a held request makes sure progress is seen while the last story is still
        // stalled, and a percent above zero shows that earlier parts were already counted.
        screen.waitFor("the pin to be part way", () -> {
            Matcher m = percent.matcher(PinScreen.spoken(pin));
            return server.heldRequests() > 0 && m.matches() && Integer.parseInt(m.group(1)) > 0;
        });
        assertEquals("pin in progress", PinScreen.pinState(activity));
        Notification ongoing = PinScreen.notification(111);
        assertNotNull("the ongoing download notification", ongoing);
        assertEquals("Demo Magazine", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Progress and maximum come from the notification's extras; a value strictly between them
        // shows that the notification was also caught part way.
        int[] progress = {ongoing.extras.getInt(Notification.EXTRA_PROGRESS), ongoing.extras.getInt(Notification.EXTRA_PROGRESS_MAX)};
        assertTrue("part way: " + progress[0] + "/" + progress[1], progress[0] > 0 && progress[0] < progress[1]);

        // Releasing the held requests lets the last story finish; the ongoing notification must
        // then give way to exactly one completion notice.
        server.releaseRequests();
        screen.waitForPin(activity, "pinned", "Demo Magazine: Download complete");
        assertEquals("Downloaded", PinScreen.spoken(pin));
        // The progress wheel must reach 1.0, within 0.001, once the pin completes.
        assertEquals(1.0f, ((OperationProgressWheel) activity.findViewById(R.id.pin_progress_wheel)).getProgress(), 0.001f);
        assertNull("the ongoing notification is gone", PinScreen.notification(111));
        // The first row of this database query is taken as the home collection; both its
        // initiated-download part and its browse-page part must be marked.
        FilteredCollection home = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class)
                .getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true).get(0);
        assertTrue("the browse page joins the started download",
                home.isDownloaded(FilteredCollection.DownloadPart.DOWNLOAD_INITIATED, FilteredCollection.DownloadPart.BROWSE_PAGE));
        // Each path must appear in some logged request, which shows the pin fetched the elements'
        // second page, both pictures and the archive story.
        for (String page : new String[] {"/elements?deviceSegment=phone_android&page=2", "/images/home-background.png",
                "/banner/promo/images/banner.png", "/article/archive/contents/"}) {
            assertTrue("fetched " + page, server.requests().stream().anyMatch(r -> r.contains(page)));
        }

        // With the server gone and no image in Glide's caches, the pinned collection opens from
        // the device: its cards, their pictures and the background picture.
        server.stop();
        try {
            activity.finish();
            // Memory is cleared on this thread; Glide's clearDiskCache must run off the main
            // thread, so it gets its own thread, joined before the relaunch so that no picture can
            // come from the disk cache.
            Glide.get(activity).clearMemory();
            Thread clear = new Thread(() -> Glide.get(activity).clearDiskCache());
            clear.start();
            clear.join();
            Activity offline = ViewerTestSupport.launch().get();
            // Pictures arrive asynchronously, so at least four thumbnails and a shown background
            // must have decoded bitmaps before they are inspected.
            ViewerTestSupport.waitFor("the pictures", () -> thumbnails(offline).size() >= 4 && background(offline) != null);
            for (Bitmap thumbnail : thumbnails(offline)) {
                assertTrue(thumbnail.getWidth() > 0);
            }
            // Under the class's NATIVE graphics mode a decoded bitmap has real pixels, so its
            // top-left pixel can be compared with a fixed ARGB value.
            assertEquals(0xFFFFE082, background(offline).getPixel(0, 0));
            assertEquals("pinned", PinScreen.pinState(offline));
        } finally {
            server.restart();
        }
    }

    @Test
    public void aFailedPinIsRetriedFromThePinDialogThenUnpinnedAndPinnedAgain() throws Exception {
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        Activity activity = ViewerTestSupport.launch().get();
        View pin = PinScreen.pinButton(activity);
        PinScreen screen = new PinScreen();

        // The server goes away: the pin fails, says so on the button and in a notification.
        server.stop();
        try {
            pin.performClick();
            screen.waitForPin(activity, "error pinning", "Demo Magazine: Download failed: no internet connection");
            assertEquals("Download failed. Tap to retry.", PinScreen.spoken(pin));
            // After the failure, no notification remains under id 111; the failure shows only as
            // the notice checked above.
            assertNull(PinScreen.notification(111));
        } finally {
            server.restart();
        }

        // Back online, the pin dialog offers the download again.
        pin.performClick();
        assertEquals("The download stopped because there is no internet connection. Try the download again?", PinScreen.dialogMessage());
        PinScreen.confirm();
        screen.waitForPin(activity, "pinned", "Demo Magazine: Download complete");

        // Unpinned from the dialog; a tap on the button pins it again.
        pin.performClick();
        assertEquals("Remove the downloaded content of Demo Magazine from this device?", PinScreen.dialogMessage());
        PinScreen.confirm();
        // With no notices given, waitForPin waits until no notification at all is shown.
        screen.waitForPin(activity, "unpinned");
        pin.performClick();
        // A plain waitFor is used here, so the notices after re-pinning are not compared.
        screen.waitFor("the pin to finish again", () -> "pinned".equals(PinScreen.pinState(activity)));
    }

    @Test
    @Config(shadows = SmallCache.class)
    public void purgeRemovesUnpinnedContentPastTheThresholdAndKeepsPinnedContent() throws Exception {
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        CollectionActivity activity = ViewerTestSupport.launch().get();
        View pin = PinScreen.pinButton(activity);
        PinScreen screen = new PinScreen();
        pin.performClick();
        screen.waitFor("the pin to finish", () -> "pinned".equals(PinScreen.pinState(activity)));

        // Stories read in a collection that is not pinned stay while they are shown; once the
        // reader leaves them, the cache is past its one-byte threshold and they go.
        activity.navigateTo(Uri.parse("navto://collection/more/article/inside"));
        ViewerTestSupport.waitFor("the story on the device", () -> PinScreen.onDevice("inside"));
        // A second's pause while the story is still shown checks that the purge does not take a
        // story that is on screen.
        ViewerTestSupport.pause(1000);
        assertTrue("shown, so kept", PinScreen.onDevice("inside"));
        activity.onBackPressed();
        ViewerTestSupport.waitFor("the story to be purged", () -> !PinScreen.onDevice("inside"));
        // All five stories of the pinned collection keep their manifests, though the cache is past
        // its threshold.
        for (String pinned : new String[] {"welcome", "fixed-layout", "premium", "metered", "archive"}) {
            assertTrue("pinned " + pinned + " stays", PinScreen.onDevice(pinned));
        }
    }

    /**
     * Only card thumbnails whose drawable yields a bitmap are counted, so views still loading are
     * left out and the caller's size check waits for real pictures.
     */
    private static List<Bitmap> thumbnails(Activity activity) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (ImageView view : ViewerTestSupport.shown(activity.getWindow().getDecorView(), ImageView.class)) {
            if (view.getId() == R.id.card_thumbnail && bitmap(view.getDrawable()) != null) {
                bitmaps.add(bitmap(view.getDrawable()));
            }
        }
        return bitmaps;
    }

    /**
     * Returns null while the background view is absent or hidden, so a waitFor polling it keeps
     * waiting.
     */
    private static Bitmap background(Activity activity) {
        View view = activity.findViewById(R.id.browse_view_background);
        return view == null || !view.isShown() ? null : bitmap(((ImageView) view).getDrawable());
    }

    /**
     * Glide may wrap a picture or cross-fade into it. A Glide drawable whose current drawable
     * differs is replaced by that one, and a TransitionDrawable is followed into its last layer,
     * the one it fades to; any other drawable gives null.
     */
    private static Bitmap bitmap(Drawable drawable) {
        if (drawable instanceof com.bumptech.glide.load.resource.drawable.GlideDrawable && drawable.getCurrent() != drawable) {
            drawable = drawable.getCurrent();
        }
        if (drawable instanceof GlideBitmapDrawable) {
            return ((GlideBitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof android.graphics.drawable.TransitionDrawable) {
            android.graphics.drawable.TransitionDrawable t = (android.graphics.drawable.TransitionDrawable) drawable;
            return bitmap(t.getDrawable(t.getNumberOfLayers() - 1));
        }
        return null;
    }
}
