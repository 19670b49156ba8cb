/*
 * Checks that a second start of the viewer, over the same files and database but with nothing in
 * memory, shows the same cards and fetches neither pages of elements nor articles again. The first
 * launch runs until page 2 of home has been requested, waits, and is torn down through pause, stop
 * and destroy. The process state is then reset and the application's onCreate run again before the
 * second launch. The request count taken before the relaunch splits the server's log, so the slice
 * after it holds only what the second launch asked for.
 */
package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.pause;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Job: starting again. A second launch restores what the first one stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelaunchTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void aSecondLaunchRestoresFromTheDatabaseWithoutFetchingWhatIsCurrentAgain() throws Exception {
        ActivityController<CollectionActivity> first = launch();
        waitFor("the first cards", () -> cardTitles(first.get()).size() >= 4);
        waitFor("the second page of elements", () -> server.requests().contains(
                "GET /edge/publication/demo/view/home/elements?deviceSegment=phone_android&page=2"));
        // Two seconds let whatever the first launch fetched finish and be stored before it is torn
        // down.
        pause(2000);
        List<String> shown = cardTitles(first.get());
        first.pause().stop().destroy();
        pause(500);

        // A new process: nothing in memory, the same files and database.
        int seen = server.requests().size();
        // In-memory state is cleared, then the application's onCreate runs again by hand, as it
        // would in a new process.
        ViewerTestSupport.resetProcess();
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        CollectionActivity second = launch().get();
        waitFor("the first cards again", () -> cardTitles(second).size() >= 4);
        // The second launch must show the same card titles in the same order as the first.
        assertEquals(shown, cardTitles(second));
        pause(3000);

        // It checks for newer versions, but gets no page of elements and no article again.
        List<String> fetched = new ArrayList<>(server.requests().subList(seen, server.requests().size()));
        assertTrue(fetched.toString(), fetched.contains("GET /edge/publication/demo?deviceSegment=phone_android"));
        for (String request : fetched) {
            // Article requests look like GET /edge/publication/demo/article/name;version=..., so
            // the regex catches any article fetched again, and /elements? catches any page of
            // elements.
            assertTrue(request, !request.contains("/elements?") && !request.matches("GET /edge/publication/demo/article/[^/]*;version=.*"));
        }
    }
}
