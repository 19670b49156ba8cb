package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.browseview.Reader.cardTitles;
import static com.adobe.dps.viewer.browseview.Reader.isOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.view.ArticleView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * Job: browsing. The demo's top-level content holds the collections "home" (seven elements,
 * six a page) and "more" side by side; home also holds a card for "more".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    private static StandInServer.Handle _server;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = ViewerTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    private static CollectionActivity start() throws Exception {
        CollectionActivity activity = Reader.launch().get();
        Reader.waitUntil("the browse page", () -> cardTitles(activity).contains("Welcome"));
        return activity;
    }

    private static String title(CollectionActivity activity) {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        return title == null ? null : title.toString();
    }

    @Test
    public void scrollingDownShowsTheNextPageOfElements() throws Exception {
        CollectionActivity activity = start();
        assertFalse(cardTitles(activity).contains("From the Archive"));
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        for (int i = 0; i < 10 && Reader.card(activity, "From the Archive") == null; i++) {
            int[] at = Reader.location(browseView);
            Reader.drag(activity, 160, at[1] + browseView.getHeight() - 40, 160, at[1] + 40);
            Reader.pause(300);
        }
        assertNotNull("the seventh element, from the second page", Reader.card(activity, "From the Archive"));
        assertTrue(_server.requests().contains("GET /edge/publication/demo/view/home/elements?deviceSegment=phone_android&page=2"));
    }

    @Test
    public void swipingMovesToTheNextElementOfTheCollectionAndBack() throws Exception {
        CollectionActivity activity = start();
        Reader.drag(activity, 280, 300, 40, 300);
        Reader.waitUntil("the second collection alone on screen",
                () -> cardTitles(activity).equals(Arrays.asList("Inside the Collection", "Links and Scripts", "PDF Pages")));
        Reader.waitUntil("its title", () -> "More Stories".equals(title(activity)));

        Reader.drag(activity, 40, 300, 280, 300);
        Reader.waitUntil("the first collection again", () -> cardTitles(activity).contains("Welcome")
                && !cardTitles(activity).contains("Inside the Collection"));
        Reader.waitUntil("its title", () -> "Demo Magazine".equals(title(activity)));
    }

    @Test
    public void openingAnArticleOrACollectionAndComingBack() throws Exception {
        CollectionActivity activity = start();
        Reader.tap(Reader.card(activity, "Welcome"));
        Reader.waitUntil("the article", () -> articleOnScreen(activity));
        assertTrue(cardTitles(activity).isEmpty());
        back(activity);
        Reader.waitUntil("the browse page again", () -> cardTitles(activity).contains("Welcome") && !articleOnScreen(activity));

        // "More Stories", a collection inside this one, opens as a page of its own.
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        browseView.scrollBy(0, browseView.getHeight());
        Reader.waitUntil("the collection's card", () -> Reader.card(activity, "More Stories") != null);
        Reader.tap(Reader.card(activity, "More Stories"));
        Reader.waitUntil("the collection", () -> cardTitles(activity).equals(Arrays.asList("Inside the Collection", "Links and Scripts", "PDF Pages")));
        Reader.waitUntil("its title", () -> "More Stories".equals(title(activity)));
        back(activity);
        Reader.waitUntil("the first collection again", () -> cardTitles(activity).contains("More Stories")
                && !cardTitles(activity).contains("Inside the Collection"));
    }

    @Test
    public void theDrawerListsTheTopLevelEntriesAndTheLogoAndItsEntriesNavigate() throws Exception {
        CollectionActivity activity = start();
        Reader.tap(Reader.viewWithText(activity, "Open navigation drawer"));
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
        Reader.waitUntil("the drawer to open", () -> drawerLayout.isDrawerOpen(GravityCompat.START));
        Reader.waitUntil("the logo", () -> {
            View logo = Reader.viewWithText(activity, "Logo");
            return logo instanceof ImageView && ((ImageView) logo).getDrawable() != null;
        });
        assertTrue(_server.requests().contains("GET /edge/publication/demo/images/logo.png"));
        // After the logo: the top-level content's entries, then sign-in and settings.
        assertEquals(Arrays.asList("Demo Magazine", "More Stories", "Sign In", "Settings"), drawerEntries(list));

        Reader.tap(drawerEntry(list, "More Stories"));
        Reader.waitUntil("the drawer to close", () -> !drawerLayout.isDrawerVisible(GravityCompat.START));
        Reader.waitUntil("the entry's collection", () -> cardTitles(activity).contains("Inside the Collection")
                && !cardTitles(activity).contains("Welcome"));
        Reader.waitUntil("its title", () -> "More Stories".equals(title(activity)));
    }

    private static List<String> drawerEntries(RecyclerView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                entries.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return entries;
    }

    private static View drawerEntry(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No drawer entry " + text);
    }

    private static boolean articleOnScreen(CollectionActivity activity) {
        for (View view : Reader.descendants(activity.getWindow().getDecorView())) {
            if (view instanceof ArticleView && isOnScreen(view)) {
                return true;
            }
        }
        return false;
    }

    /** A press of the back key. */
    private static void back(CollectionActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
