package com.adobe.dps.viewer.search;

import static com.adobe.dps.viewer.browseview.Reader.cardTitles;
import static com.adobe.dps.viewer.browseview.Reader.isOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.browseview.Reader;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.view.ArticleView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.StandInServer;

/**
 * Job: search. The reader types a query into the toolbar's search field; the field sends it to the
 * activity as a SEARCH intent, and the results come back from the server as a collection of cards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManifestSearchManager.class)
public class SearchTest {
    private static StandInServer.Handle _server;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = ViewerTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    private static ActivityController<CollectionActivity> start() throws Exception {
        ActivityController<CollectionActivity> controller = Reader.launch();
        Reader.waitUntil("the browse page", () -> cardTitles(controller.get()).contains("Welcome"));
        return controller;
    }

    /** Opens the toolbar's search field, types the query and submits it. */
    private static void search(ActivityController<CollectionActivity> controller, String query) {
        CollectionActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem searchItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.hud_search).contentEquals(menu.getItem(i).getTitle())) {
                searchItem = menu.getItem(i);
            }
        }
        assertTrue("the toolbar offers search", searchItem != null && searchItem.isVisible());
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery(query, true);
        // The system hands the field's SEARCH intent to the running activity (it is singleTop).
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the search field sent the query", intent);
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        controller.newIntent(intent);
    }

    private static int searches(String query) {
        int count = 0;
        for (String request : _server.requests()) {
            if (request.startsWith("GET /edge/publication/demo/search?q=" + query + "&")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void searchingShowsTheResultsAsCardsAndOpensOne() throws Exception {
        ActivityController<CollectionActivity> controller = start();
        CollectionActivity activity = controller.get();
        search(controller, "pdf");
        Reader.waitUntil("the results", () -> cardTitles(activity).equals(Arrays.asList("Fixed Layout", "PDF Pages")));
        assertEquals(1, searches("pdf"));

        Reader.tap(Reader.card(activity, "PDF Pages"));
        Reader.waitUntil("the article", () -> articleOnScreen(activity) && cardTitles(activity).isEmpty());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Reader.waitUntil("the results again", () -> cardTitles(activity).equals(Arrays.asList("Fixed Layout", "PDF Pages")));
    }

    @Test
    public void aQueryThatMatchesNothingShowsTheNoResultsMessage() throws Exception {
        ActivityController<CollectionActivity> controller = start();
        CollectionActivity activity = controller.get();
        search(controller, "zebra");
        Reader.waitUntil("the message", () -> Reader.viewWithText(activity, activity.getString(R.string.no_results_found)) != null);
        assertTrue(cardTitles(activity).isEmpty());
        assertEquals(1, searches("zebra"));
    }

    @Test
    public void theSameQueryIsNotSearchedAgainAndTheResultsCannotBePulledToRefresh() throws Exception {
        ActivityController<CollectionActivity> controller = start();
        CollectionActivity activity = controller.get();
        search(controller, "links");
        Reader.waitUntil("the results", () -> cardTitles(activity).equals(Arrays.asList("Links and Scripts", "PDF Pages", "Welcome")));

        search(controller, "links");
        Reader.pause(1000);
        assertEquals(1, searches("links"));

        // Results are not a collection that gets newer versions: a pull does not refresh them.
        View results = activity.findViewById(R.id.browse_view);
        for (View view : Reader.descendants(activity.getWindow().getDecorView())) {
            if (view.getId() == R.id.browse_view && isOnScreen(view)) {
                results = view;
            }
        }
        int[] at = Reader.location(results);
        Reader.drag(activity, at[0] + 160, at[1] + 40, at[0] + 160, at[1] + 340);
        assertTrue(!((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) results.getParent()).isRefreshing());

        search(controller, "archive");
        Reader.waitUntil("the new results", () -> cardTitles(activity).equals(Arrays.asList("From the Archive")));
    }

    private static boolean articleOnScreen(CollectionActivity activity) {
        for (View view : Reader.descendants(activity.getWindow().getDecorView())) {
            if (view instanceof ArticleView && isOnScreen(view)) {
                return true;
            }
        }
        return false;
    }
}
