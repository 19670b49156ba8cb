package com.adobe.dps.viewer.pinning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The rules a pin rests on, met through the app: a file the server no longer has, a file that
 * does not match its manifest, a dropped connection, a full disk. The
 * server works on a copy of the demo data, so that a test can change a file under a pin.
 */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {
    private static final String ARCHIVE_PAGE = "publications/demo/articles/archive/contents/index.html";
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        server.restoreData();
    }

    @After
    public void releaseRequests() {
        server.releaseRequests();
    }

    /** Launches as a reader who bought the spring issue and starts pinning the home collection. */
    private static Activity launchAndPin() {
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        Activity activity = ViewerTestSupport.launch().get();
        PinScreen.pinButton(activity).performClick();
        return activity;
    }

    /** Holds the archive story's page, then changes it on the server while the pin waits for it. */
    private static void changeArchivePageUnderThePin(PinScreen screen, ThrowingRunnable change) throws Exception {
        screen.waitFor("the archive page to be asked for", () -> server.heldRequests() > 0);
        change.run();
        server.releaseRequests();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void aFileTheServerNoLongerHasMarksThePinWithAnError() throws Exception {
        PinScreen screen = new PinScreen();
        server.holdRequests(".*/article/archive/contents/[^/]+/index\\.html");
        Activity activity = launchAndPin();
        changeArchivePageUnderThePin(screen, () -> Files.delete(server.data().resolve(ARCHIVE_PAGE)));

        screen.waitForPin(activity, "error pinning", "Demo Magazine: Download failed: content not found");
        // A 404 is asked once more, with the path escaped, before the download gives up.
        assertTrue(server.requests().stream().filter(r -> r.matches("GET .*/article/archive/contents/[^/]+/index\\.html")).count() >= 2);
        PinScreen.pinButton(activity).performClick();
        assertEquals("Some content could not be downloaded. Try the download again?", PinScreen.dialogMessage());
    }

    @Test
    public void aFileThatDoesNotMatchItsManifestIsNotKept() throws Exception {
        PinScreen screen = new PinScreen();
        server.holdRequests(".*/article/archive/contents/[^/]+/index\\.html");
        Activity activity = launchAndPin();
        changeArchivePageUnderThePin(screen, () -> Files.write(server.data().resolve(ARCHIVE_PAGE), "<p>changed</p>".getBytes("UTF-8")));

        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));
        assertFalse("the mismatching page is not on the device", new File(PinScreen.root("archive"), "index.html").exists());
        assertTrue(server.loggedEvents().stream().anyMatch(e -> String.valueOf(e.get("data")).contains("MD5")
                || String.valueOf(e.values()).contains("MD5")));
    }

    @Test
    public void anInterruptedDownloadIsFetchedAgainWhole() throws Exception {
        PinScreen screen = new PinScreen();
        server.cutNextResponse(".*/article/fixed-layout/contents/[^/]+/pages\\.pdf", 1000);
        Activity activity = launchAndPin();
        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));

        PinScreen.pinButton(activity).performClick();
        PinScreen.dialogMessage();
        PinScreen.confirm();
        screen.waitFor("the pin to finish", () -> "pinned".equals(PinScreen.pinState(activity)));
        // Only a paused download keeps its part; a failed one starts over, with no Range.
        assertTrue(server.requests().stream().noneMatch(r -> r.matches("GET .*/fixed-layout/contents/[^/]+/pages\\.pdf Range:.*")));
        assertArrayEquals(Files.readAllBytes(server.data().resolve("publications/demo/articles/fixed-layout/contents/pages.pdf")),
                Files.readAllBytes(new File(PinScreen.root("fixed-layout"), "pages.pdf").toPath()));
    }

    @Test
    public void aFullDiskPurgesUnpinnedContentAtOnce() throws Exception {
        ViewerTestSupport.billing().recordPurchase("demo.issue.spring");
        CollectionActivity activity = ViewerTestSupport.launch().get();
        PinScreen screen = new PinScreen();
        activity.navigateTo(Uri.parse("navto://collection/more/article/inside"));
        ViewerTestSupport.waitFor("a story read outside the pinned collection", () -> PinScreen.onDevice("inside"));
        activity.onBackPressed();

        // Far below the cache threshold, it stays until a download fails with the disk nearly full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        server.cutNextResponse(".*/article/fixed-layout/contents/[^/]+/pages\\.pdf", 1000);
        PinScreen.pinButton(activity).performClick();
        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));
        ViewerTestSupport.waitFor("the unpinned story to be purged", () -> !PinScreen.onDevice("inside"));
    }
}
