/*
 * Starts the viewer from the launcher intent, either with no server or with a server whose answer
 * breaks off, and expects the splash screen's failure message and retry button. retryButton waits
 * for the button and checks the message; retryLoadsTheBrowsePage taps it and waits for the first
 * card. Each test keeps the server it starts in _server so that stopServer can stop it after the
 * test.
 */
package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.isOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.launcherIntent;
import static com.adobe.dps.viewer.ViewerTestSupport.screenTexts;
import static com.adobe.dps.viewer.ViewerTestSupport.tap;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Error paths of the start: the splash screen tells what went wrong and offers a retry, which
 * loads the browse page once the server answers well. Each test starts the server itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartErrorsTest {
    /**
     * Null until a test starts a server, and still null if a test ends before doing so, which is
     * why stopServer checks it.
     */
    private StandInServer.Handle _server = null;

    @After
    public void stopServer() {
        if (_server != null) {
            _server.stop();
        }
    }

    /** Waits for the splash screen's failure message and retry button. */
    private static View retryButton(CollectionActivity activity) {
        // The button is looked up once and then polled inside the wait.
        View retry = activity.findViewById(R.id.splash_screen_retry_button);
        waitForFrames(activity, "the retry button", () -> isOnScreen(retry));
        assertTrue(screenTexts(activity).toString(), find(activity, "The download failed. Please try again later.") != null);
        return retry;
    }

    private static void retryLoadsTheBrowsePage(CollectionActivity activity, View retry) {
        tap(activity, retry);
        waitForFrames(activity, "the browse page", () -> cardTitles(activity).contains("Welcome"));
        // Once the browse page is up, the retry button must be gone from the screen.
        assertTrue(!isOnScreen(retry));
    }

    @Test
    public void theServerDownAtStartShowsTheFailureAndARetryThatLoadsOnceItIsUp() throws Exception {
        // No server has been started yet, so the first load has nothing to reach.
        CollectionActivity activity = launch(launcherIntent()).get();
        View retry = retryButton(activity);
        assertTrue(cardTitles(activity).isEmpty());

        // The server starts only now, so loading the browse page depends on the retry making a
        // fresh request.
        _server = ViewerTestSupport.startServer();
        retryLoadsTheBrowsePage(activity, retry);
    }

    @Test
    public void aBrokenResponseShowsTheFailureAndARetryThatLoads() throws Exception {
        _server = ViewerTestSupport.startServer();
        // The top-level content's answer breaks off after a few bytes.
        _server.cutNextResponse("/edge/publication/demo/view/top", 40);
        // Only the next response on that path is cut, so the request sent by the retry gets a
        // whole answer.
        CollectionActivity activity = launch(launcherIntent()).get();
        retryLoadsTheBrowsePage(activity, retryButton(activity));
    }
}
