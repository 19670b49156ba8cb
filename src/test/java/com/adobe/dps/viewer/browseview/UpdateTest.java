package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.browseview.Reader.cardTitles;
import static com.adobe.dps.viewer.browseview.Reader.isOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;


import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Job: new versions from the server. The server derives versions from its data, so each test
 * publishes a change by editing its copy of the demo data (and restores the file afterwards).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    private static final String WELCOME = "publications/demo/articles/welcome/article.json";

    private static Path _data;
    private static StandInServer.Handle _server;
    private String _restoreFile = null;
    private byte[] _restoreBytes = null;

    @BeforeClass
    public static void startServer() throws Exception {
        _data = Reader.copyOfDemoData();
        _server = StandInServer.start(ViewerTestSupport.settingsPort(), _data);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @After
    public void restoreData() throws Exception {
        if (_restoreFile != null) {
            Files.write(_data.resolve(_restoreFile), _restoreBytes);
        }
    }

    private void publish(String file, String from, String to) throws Exception {
        if (_restoreFile == null) {
            _restoreFile = file;
            _restoreBytes = Files.readAllBytes(_data.resolve(file));
        }
        Reader.edit(_data, file, from, to);
    }

    private static CollectionActivity start() throws Exception {
        CollectionActivity activity = Reader.launch().get();
        Reader.waitUntil("the browse page", () -> cardTitles(activity).contains("Welcome"));
        return activity;
    }

    @Test
    public void pullingTheBrowsePageDownShowsTheNewContent() throws Exception {
        CollectionActivity activity = start();
        publish(WELCOME, "\"title\": \"Welcome\"", "\"title\": \"Welcome Back\"");
        Reader.pullToRefresh(activity);
        Reader.waitUntil("the new version", () -> cardTitles(activity).contains("Welcome Back"));
        assertFalse(cardTitles(activity).contains("Welcome"));
    }

    @Test
    public void theUpdatePillAppearsForANewVersionAndApplyingItShowsTheNewContent() throws Exception {
        CollectionActivity activity = start();
        // Checking while nothing changed shows no pill.
        shadowOf(activity).clickMenuItem(R.id.refresh_button);
        Reader.pause(1500);
        assertFalse(isOnScreen(activity.findViewById(R.id.pill_text)));

        publish(WELCOME, "\"title\": \"Welcome\"", "\"title\": \"Welcome Back\"");
        shadowOf(activity).clickMenuItem(R.id.refresh_button);
        Reader.waitUntil("the update pill", () -> isOnScreen(activity.findViewById(R.id.pill_text)));
        // The pill only offers the update; the page still shows what it showed.
        assertEquals("Welcome", cardTitles(activity).get(0));

        Reader.tap(activity.findViewById(R.id.pill_text));
        Reader.waitUntil("the new version", () -> cardTitles(activity).contains("Welcome Back"));
        Reader.waitUntil("the pill to go", () -> !isOnScreen(activity.findViewById(R.id.pill_text)));
    }
}
