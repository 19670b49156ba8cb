package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.browseview.Reader.cardTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Job: starting again. A second launch restores what the first one stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelaunchTest {
    private static StandInServer.Handle _server;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = ViewerTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Test
    public void aSecondLaunchRestoresFromTheDatabaseWithoutFetchingWhatIsCurrentAgain() throws Exception {
        ActivityController<CollectionActivity> first = Reader.launch();
        Reader.waitUntil("the browse page", () -> cardTitles(first.get()).size() >= 4);
        Reader.waitUntil("the second page of elements", () -> _server.requests().contains(
                "GET /edge/publication/demo/view/home/elements?deviceSegment=phone_android&page=2"));
        Reader.pause(2000);
        List<String> shown = cardTitles(first.get());
        first.pause().stop().destroy();
        Reader.pause(500);

        // A new process: nothing in memory, the same files and database.
        int seen = _server.requests().size();
        ViewerTestSupport.resetProcess();
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        CollectionActivity second = Reader.launch().get();
        Reader.waitUntil("the browse page again", () -> cardTitles(second).size() >= 4);
        assertEquals(shown, cardTitles(second));
        Reader.pause(3000);

        // It checks for newer versions, but gets no page of elements and no article again.
        List<String> fetched = new ArrayList<>(_server.requests().subList(seen, _server.requests().size()));
        assertTrue(fetched.toString(), fetched.contains("GET /edge/publication/demo?deviceSegment=phone_android"));
        for (String request : fetched) {
            assertTrue(request, !request.contains("/elements?") && !request.matches("GET /edge/publication/demo/article/[^/]*;version=.*"));
        }
    }
}
