/*
 * Exercises search through the toolbar's SearchView. ManifestSearchManager supplies SearchableInfo
 * from the manifest, so setQuery(query, true) produces a SEARCH intent. search() takes that intent
 * from the shadow and hands it to the same controller with newIntent. The activity then loads
 * results from the server and shows them as cards. searches() counts the server's search requests
 * for one query, which lets the tests show that a repeated query is answered without a second
 * request.
 */
package com.adobe.dps.viewer.search;

import static com.adobe.dps.viewer.ViewerTestSupport.articleOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.back;
import static com.adobe.dps.viewer.ViewerTestSupport.card;
import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.isOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.location;
import static com.adobe.dps.viewer.ViewerTestSupport.pause;
import static com.adobe.dps.viewer.ViewerTestSupport.swipe;
import static com.adobe.dps.viewer.ViewerTestSupport.tap;
import static com.adobe.dps.viewer.ViewerTestSupport.views;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Job: search. The reader types a query into the toolbar's search field; the field sends it to the
 * activity as a SEARCH intent, and the results come back from the server as a collection of cards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManifestSearchManager.class)
public class SearchTest {
    /**
     * One server serves the whole class, so its request log accumulates across tests. Each test
     * uses its own query (pdf, zebra, links, archive) to keep the searches() counts separate.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    /** Opens the toolbar's search field, types the query and submits it. */
    private static void search(ActivityController<CollectionActivity> controller, String query) {
        CollectionActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The search item is found by its title, not its id. If several items match, the last one
        // is kept.
        MenuItem searchItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.hud_search).contentEquals(menu.getItem(i).getTitle())) {
                searchItem = menu.getItem(i);
            }
        }
        assertTrue("the toolbar offers search", searchItem != null && searchItem.isVisible());
        // Expanding the item makes its SearchView active. Without this, the action view would not
        // be shown.
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery(query, true);
        // The system hands the field's SEARCH intent to the running activity (it is singleTop).
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the search field sent the query", intent);
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        // newIntent delivers the SEARCH intent to the activity that is already running, instead of
        // starting a second one.
        controller.newIntent(intent);
    }

    private static int searches(String query) {
        // The prefix ends with "&", so query "links" counts "…search?q=links&…" but not
        // "…search?q=linksx&…".
        return (int) server.requests().stream().filter(r -> r.startsWith("GET /edge/publication/demo/search?q=" + query + "&")).count();
    }

    @Test
    public void searchingShowsTheResultsAsCardsAndOpensOne() throws Exception {
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        search(controller, "pdf");
        // Two cards must appear, in this order.
        waitForFrames(activity, "the results", () -> cardTitles(activity).equals(Arrays.asList("Fixed Layout", "PDF Pages")));
        assertEquals(1, searches("pdf"));

        // Opening a card shows the article, and the result cards leave the screen.
        tap(activity, card(activity, "PDF Pages"));
        waitForFrames(activity, "the article", () -> articleOnScreen(activity) && cardTitles(activity).isEmpty());
        back(activity);
        // Going back must show the same two results again.
        waitForFrames(activity, "the results again", () -> cardTitles(activity).equals(Arrays.asList("Fixed Layout", "PDF Pages")));
    }

    @Test
    public void aQueryThatMatchesNothingShowsTheNoResultsMessage() throws Exception {
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        search(controller, "zebra");
        // A query with no matches shows the no_results_found text and no cards, after exactly one
        // request.
        waitForFrames(activity, "the message", () -> isOnScreen(find(activity, activity.getString(R.string.no_results_found))));
        assertTrue(cardTitles(activity).isEmpty());
        assertEquals(1, searches("zebra"));
    }

    @Test
    public void theSameQueryIsNotSearchedAgainAndTheResultsCannotBePulledToRefresh() throws Exception {
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        search(controller, "links");
        waitForFrames(activity, "the results", () -> cardTitles(activity).equals(Arrays.asList("Links and Scripts", "PDF Pages", "Welcome")));

        // Searching the same query again waits a second, then checks that no second request was
        // made.
        search(controller, "links");
        pause(1000);
        assertEquals(1, searches("links"));

        // Results are not a collection that gets newer versions: a pull does not refresh them.
        View results = views(activity.getWindow().getDecorView(), View.class).stream()
                .filter(view -> view.getId() == R.id.browse_view && isOnScreen(view)).reduce((first, second) -> second).get();
        // The reduce keeps the last browse_view that is on screen, which is taken as the results'
        // list. Its screen location anchors the swipe below.
        int[] at = location(results);
        // A downward drag of 300 px from 40 px below the list's top edge, which is a
        // pull-to-refresh gesture.
        swipe(activity, at[0] + 160, at[1] + 40, at[0] + 160, at[1] + 340);
        // The list's parent SwipeRefreshLayout must not be refreshing after the pull.
        assertTrue(!((SwipeRefreshLayout) results.getParent()).isRefreshing());

        // A different query is still searched and replaces the shown results.
        search(controller, "archive");
        waitForFrames(activity, "the new results", () -> cardTitles(activity).equals(Arrays.asList("From the Archive")));
    }
}
