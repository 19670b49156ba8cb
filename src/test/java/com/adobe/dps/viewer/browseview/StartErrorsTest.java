package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.browseview.Reader.cardTitles;
import static com.adobe.dps.viewer.browseview.Reader.isOnScreen;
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
 * loads the browse page once the server answers well.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartErrorsTest {
    private StandInServer.Handle _server = null;

    @After
    public void stopServer() {
        if (_server != null) {
            _server.stop();
        }
    }

    private static View retryButton(CollectionActivity activity) {
        View retry = activity.findViewById(R.id.splash_screen_retry_button);
        return isOnScreen(retry) ? retry : null;
    }

    private static void retryLoadsTheBrowsePage(CollectionActivity activity) {
        Reader.tap(retryButton(activity));
        Reader.waitUntil("the browse page", () -> cardTitles(activity).contains("Welcome"));
        assertTrue(retryButton(activity) == null);
    }

    @Test
    public void theServerDownAtStartShowsTheFailureAndARetryThatLoadsOnceItIsUp() throws Exception {
        CollectionActivity activity = Reader.launch().get();
        Reader.waitUntil("the retry button", () -> retryButton(activity) != null);
        assertTrue(ViewerTestSupport.screenTexts(activity).toString(),
                Reader.viewWithText(activity, "The download failed. Please try again later.") != null);
        assertTrue(cardTitles(activity).isEmpty());

        _server = ViewerTestSupport.startServer();
        retryLoadsTheBrowsePage(activity);
    }

    @Test
    public void aBrokenResponseShowsTheFailureAndARetryThatLoads() throws Exception {
        _server = ViewerTestSupport.startServer();
        // The top-level content's answer breaks off after a few bytes.
        _server.cutNextResponse("/edge/publication/demo/view/top", 40);
        CollectionActivity activity = Reader.launch().get();
        Reader.waitUntil("the retry button", () -> retryButton(activity) != null);
        assertTrue(ViewerTestSupport.screenTexts(activity).toString(),
                Reader.viewWithText(activity, "The download failed. Please try again later.") != null);

        retryLoadsTheBrowsePage(activity);
    }
}
