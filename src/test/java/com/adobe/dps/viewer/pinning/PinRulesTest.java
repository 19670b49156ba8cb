package com.adobe.dps.viewer.pinning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.model.Article;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * The rules a pin rests on, met through the app: a file the server no longer has, a file that
 * does not match its manifest, a dropped connection, a full disk. The
 * server works on a copy of the demo data, so that a test can change a file under a pin.
 */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {
    private static final String ARCHIVE_PAGE = "publications/demo/articles/archive/contents/index.html";
    private static Path data;
    private static StandInServer.Handle server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("demo");
        copy(Paths.get("stubs/server/demo"), data);
        server = StandInServer.start(ViewerTestSupport.settingsPort(), data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void restoreData() throws IOException {
        server.releaseRequests();
        Files.copy(Paths.get("stubs/server/demo").resolve(ARCHIVE_PAGE), data.resolve(ARCHIVE_PAGE), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Launches as a reader who bought the spring issue and starts pinning the home collection. */
    private static Activity launchAndPin(PinScreen screen) throws IOException {
        ViewerTestSupport.bindBilling(PinScreen.app()).recordPurchase("demo.issue.spring");
        Activity activity = PinScreen.launch();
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
        Activity activity = launchAndPin(screen);
        changeArchivePageUnderThePin(screen, () -> Files.delete(data.resolve(ARCHIVE_PAGE)));

        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));
        screen.runStartedServices();
        // A 404 is asked once more, with the path escaped, before the download gives up.
        assertTrue(server.requests().stream().filter(r -> r.matches("GET .*/article/archive/contents/[^/]+/index\\.html")).count() >= 2);
        assertEquals(List.of("Demo Magazine: Download failed: content not found"), PinScreen.notificationTexts());
        PinScreen.pinButton(activity).performClick();
        assertEquals("Some content could not be downloaded. Try the download again?", dialogMessage());
    }

    @Test
    public void aFileThatDoesNotMatchItsManifestIsNotKept() throws Exception {
        PinScreen screen = new PinScreen();
        server.holdRequests(".*/article/archive/contents/[^/]+/index\\.html");
        Activity activity = launchAndPin(screen);
        changeArchivePageUnderThePin(screen, () -> Files.write(data.resolve(ARCHIVE_PAGE), "<p>changed</p>".getBytes("UTF-8")));

        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));
        assertFalse("the mismatching page is not on the device", new File(root("archive"), "index.html").exists());
        assertTrue(server.loggedEvents().stream().anyMatch(e -> String.valueOf(e.get("data")).contains("MD5")
                || String.valueOf(e.values()).contains("MD5")));
    }

    @Test
    public void anInterruptedDownloadIsFetchedAgainWhole() throws Exception {
        PinScreen screen = new PinScreen();
        server.cutNextResponse(".*/article/fixed-layout/contents/[^/]+/pages\\.pdf", 1000);
        Activity activity = launchAndPin(screen);
        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));

        PinScreen.pinButton(activity).performClick();
        dialogMessage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.waitFor("the pin to finish", () -> "pinned".equals(PinScreen.pinState(activity)));
        // Only a paused download keeps its part; a failed one starts over, with no Range.
        assertTrue(server.requests().stream().noneMatch(r -> r.matches("GET .*/fixed-layout/contents/[^/]+/pages\\.pdf Range:.*")));
        assertArrayEquals(Files.readAllBytes(data.resolve("publications/demo/articles/fixed-layout/contents/pages.pdf")),
                Files.readAllBytes(new File(root("fixed-layout"), "pages.pdf").toPath()));
    }

    @Test
    public void aFullDiskPurgesUnpinnedContentAtOnce() throws Exception {
        ViewerTestSupport.bindBilling(PinScreen.app()).recordPurchase("demo.issue.spring");
        CollectionActivity activity = (CollectionActivity) PinScreen.launch();
        PinScreen screen = new PinScreen();
        activity.navigateTo(Uri.parse("navto://collection/more/article/inside"));
        ViewerTestSupport.waitFor("a story read outside the pinned collection", () -> root("inside") != null
                && new File(root("inside"), "manifest.xml").exists());
        activity.onBackPressed();

        // Far below the cache threshold, it stays until a download fails with the disk nearly full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        server.cutNextResponse(".*/article/fixed-layout/contents/[^/]+/pages\\.pdf", 1000);
        PinScreen.pinButton(activity).performClick();
        screen.waitFor("the pin to fail", () -> "error pinning".equals(PinScreen.pinState(activity)));
        ViewerTestSupport.waitFor("the unpinned story to be purged", () -> !new File(root("inside"), "manifest.xml").exists());
    }

    private static String dialogMessage() {
        ViewerTestSupport.waitFor("the pin dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The folder of the article's downloaded content, or null. */
    private static File root(String name) {
        try {
            synchronized (Article.DATABASE_LOCK) {
                for (Article article : Article.getDao().queryForAll()) {
                    if (name.equals(article.getName()) && article.getRoot() != null) {
                        return article.getRoot();
                    }
                }
            }
            return null;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }
}
