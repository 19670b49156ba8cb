/*
 * Exercises the viewer's browse page under Robolectric with native graphics, so views are measured
 * and drawn and touch coordinates land on real positions. Tests cover paging by scrolling, swiping
 * between the top-level collections, opening an article or a nested collection and going back, and
 * toolbar visibility. They also cover the drawer, a banner with a relative link, layout units and
 * a malformed margin, and the scroll position after recreation. A server shared by the class
 * serves the demo data and is restored before each test, since several tests edit it. Touches and
 * frame-by-frame waits come from ViewerTestSupport; title reads the toolbar, and drawerEntries and
 * drawerEntry read the drawer's visible rows.
 */
package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.articleOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.back;
import static com.adobe.dps.viewer.ViewerTestSupport.card;
import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.isOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.location;
import static com.adobe.dps.viewer.ViewerTestSupport.screenTexts;
import static com.adobe.dps.viewer.ViewerTestSupport.swipe;
import static com.adobe.dps.viewer.ViewerTestSupport.tap;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.browseview.view.BrowseView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.webview.HtmlArticles;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Job: browsing. The demo's top-level content holds the collections "home" (seven elements,
 * six a page) and "more" side by side; home also holds a card for "more".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    /**
     * A class rule keeps one server for every test in the class, so edits from one test must be
     * undone before the next.
     */
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws IOException {
        // Undoes the edits to banner.json and grid.json that single tests make.
        server.restoreData();
    }

    private static String title(CollectionActivity activity) {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        // Returns null when the toolbar has no title, which is why callers write the constant's
        // equals with this as the argument.
        return title == null ? null : title.toString();
    }

    @Test
    public void scrollingDownShowsTheNextPageOfElements() throws Exception {
        CollectionActivity activity = launch().get();
        // Only the first page of six elements is loaded at start, so the seventh card is missing
        // until scrolling nears the end.
        assertFalse(cardTitles(activity).contains("From the Archive"));
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        // At most ten swipes, stopping early once the card appears; at[1] is the list's top on
        // screen, so the 40-pixel insets keep each drag from near its bottom to near its top
        // inside the list.
        for (int i = 0; i < 10 && card(activity, "From the Archive") == null; i++) {
            int[] at = location(browseView);
            swipe(activity, 160, at[1] + browseView.getHeight() - 40, 160, at[1] + 40);
            // A second of frames lets each fling settle and any page request that it set off
            // complete.
            frames(activity, 1000);
        }
        assertNotNull("the seventh element, from the second page", card(activity, "From the Archive"));
        // The request log shows that the card came from a request for page 2 of home for the
        // phone_android segment.
        assertTrue(server.requests().contains("GET /edge/publication/demo/view/home/elements?deviceSegment=phone_android&page=2"));
    }

    @Test
    public void swipingMovesToTheNextElementOfTheCollectionAndBack() throws Exception {
        CollectionActivity activity = launch().get();
        // A leftward drag across the middle of the screen moves from home to the second top-level
        // collection.
        swipe(activity, 280, 300, 40, 300);
        // Comparing the exact list also proves that no home card is left on screen.
        waitForFrames(activity, "the second collection alone on screen",
                () -> cardTitles(activity).equals(Arrays.asList("Inside the Collection", "Links and Scripts", "PDF Pages")));
        waitForFrames(activity, "its title", () -> "More Stories".equals(title(activity)));

        // The opposite drag goes back; home is recognised by its Welcome card and by the other
        // collection's first card being gone.
        swipe(activity, 40, 300, 280, 300);
        waitForFrames(activity, "the first collection again", () -> cardTitles(activity).contains("Welcome")
                && !cardTitles(activity).contains("Inside the Collection"));
        waitForFrames(activity, "its title", () -> "Demo Magazine".equals(title(activity)));
    }

    @Test
    public void openingAnArticleOrACollectionAndComingBack() throws Exception {
        CollectionActivity activity = launch().get();
        tap(activity, card(activity, "Welcome"));
        waitForFrames(activity, "the article", () -> articleOnScreen(activity));
        // While the article is shown, no card counts as on screen.
        assertTrue(cardTitles(activity).isEmpty());
        back(activity);
        waitForFrames(activity, "the browse page again", () -> cardTitles(activity).contains("Welcome") && !articleOnScreen(activity));

        // "More Stories", a collection inside this one, opens as a page of its own.
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        // Scrolling by one list height brings the lower home cards, including the one for More
        // Stories, into view.
        browseView.scrollBy(0, browseView.getHeight());
        waitForFrames(activity, "the collection's card", () -> card(activity, "More Stories") != null);
        tap(activity, card(activity, "More Stories"));
        waitForFrames(activity, "the collection", () -> cardTitles(activity).equals(Arrays.asList("Inside the Collection", "Links and Scripts", "PDF Pages")));
        waitForFrames(activity, "its title", () -> "More Stories".equals(title(activity)));
        back(activity);
        waitForFrames(activity, "the first collection again", () -> cardTitles(activity).contains("More Stories")
                && !cardTitles(activity).contains("Inside the Collection"));
    }

    @Test
    public void theToolbarStaysOnABrowsePageAndATapTogglesItInAnArticle() throws Exception {
        CollectionActivity activity = launch().get();
        // Each supplier recognises a toolbar by its buttons' content descriptions: the drawer and
        // overflow buttons on a browse page, the up button over an article.
        BooleanSupplier browseToolbar = () -> isOnScreen(find(activity, "Open navigation drawer")) && isOnScreen(find(activity, "More options"));
        BooleanSupplier articleToolbar = () -> isOnScreen(find(activity, "Navigate up"));
        waitForFrames(activity, "the toolbar", browseToolbar);

        // The first touch, a tap in the gutter between the first two cards, then a drag of the cards.
        View welcome = card(activity, "Welcome");
        int[] at = location(welcome);
        // Six pixels right of the Welcome card's right edge, halfway down its height, falls in the
        // gap beside it.
        tap(activity, at[0] + welcome.getWidth() + 6, at[1] + welcome.getHeight() / 2f);
        assertTrue("the toolbar after a tap in the gutter: " + screenTexts(activity), browseToolbar.getAsBoolean());
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        int[] view = location(browseView);
        // The drag runs from 40 pixels above the list's bottom to its middle, so the cards move by
        // about half a list height.
        swipe(activity, 160, view[1] + browseView.getHeight() - 40, 160, view[1] + browseView.getHeight() / 2f);
        frames(activity, 1000);
        assertTrue("the toolbar after a drag of the cards: " + screenTexts(activity), browseToolbar.getAsBoolean());

        // Over an article the toolbar hides, and each tap shows or hides it.
        browseView.scrollBy(0, -browseView.computeVerticalScrollOffset());
        waitForFrames(activity, "the first card again", () -> card(activity, "Welcome") != null);
        HtmlArticles.open(activity, "Welcome Start here", "Welcome");
        waitForFrames(activity, "the toolbar to hide over the article",
                () -> !articleToolbar.getAsBoolean() && !isOnScreen(find(activity, "Open navigation drawer")));
        View page = activity.getWindow().getDecorView();
        // A tap at the window's centre lands on the article, away from the toolbar; the first tap
        // shows the toolbar and the second hides it.
        tap(activity, page.getWidth() / 2f, page.getHeight() / 2f);
        assertTrue("the toolbar after a tap: " + screenTexts(activity), articleToolbar.getAsBoolean());
        tap(activity, page.getWidth() / 2f, page.getHeight() / 2f);
        assertFalse("the toolbar after a second tap: " + screenTexts(activity), articleToolbar.getAsBoolean());
    }

    @Test
    public void theDrawerListsTheTopLevelEntriesAndTheLogoAndItsEntriesNavigate() throws Exception {
        CollectionActivity activity = launch().get();
        tap(activity, find(activity, "Open navigation drawer"));
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        // The drawer id names the panel, and its parent is the DrawerLayout that reports the open
        // and visible state.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
        waitForFrames(activity, "the drawer to open", () -> drawerLayout.isDrawerOpen(GravityCompat.START));
        // The logo counts as ready only once its ImageView holds a drawable, and the server log
        // below shows that the image was fetched.
        waitForFrames(activity, "the logo", () -> {
            View logo = find(activity, "Logo");
            return logo instanceof ImageView && ((ImageView) logo).getDrawable() != null;
        });
        assertTrue(server.requests().contains("GET /edge/publication/demo/images/logo.png"));
        // After the logo: the top-level content's entries, then sign-in and settings.
        assertEquals(Arrays.asList("Demo Magazine", "More Stories", "Sign In", "Settings"), drawerEntries(list));

        // The one tap must both close the drawer and switch the page to that entry's collection.
        tap(activity, drawerEntry(list, "More Stories"));
        // isDrawerVisible stays true while any part of the drawer shows, so waiting on it waits
        // until the closing slide has ended.
        waitForFrames(activity, "the drawer to close", () -> !drawerLayout.isDrawerVisible(GravityCompat.START));
        waitForFrames(activity, "the entry's collection", () -> cardTitles(activity).contains("Inside the Collection")
                && !cardTitles(activity).contains("Welcome"));
        waitForFrames(activity, "its title", () -> "More Stories".equals(title(activity)));
    }

    /** A banner whose link is relative, without a scheme, is tapped without ending the app. */
    @Test
    public void tappingABannerWithARelativeLinkKeepsTheAppRunning() throws Exception {
        // The edit drops the leading slash from the banner's link, leaving a path with no scheme
        // or root.
        server.edit("publications/demo/banners/promo/banner.json", "\"/web/about.html\"", "\"web/about.html\"");
        CollectionActivity activity = launch().get();
        RecyclerView browseView = activity.findViewById(R.id.browse_view);
        browseView.scrollBy(0, browseView.getHeight());
        // The banner's card is the one without a title.
        waitForFrames(activity, "the banner's card", () -> card(activity, "") != null);
        // An empty title is how card finds the banner.
        tap(activity, card(activity, ""));
        // The activity not finishing and the page still listing More Stories show that the tap was
        // handled without ending the app.
        assertFalse(activity.isFinishing());
        assertTrue("the browse page after the tap: " + screenTexts(activity), cardTitles(activity).contains("More Stories"));
    }

    /** A layout's gutter in points is 1/72 inch; a margin with two decimal points falls back to none. */
    @Test
    public void aLayoutsPointsAndAMalformedMarginAreSized() throws Exception {
        // The gutter becomes 9 points and the lateral margin a string with two decimal points that
        // cannot be read as a number.
        server.edit("publications/demo/layouts/grid.json", "\"gutter\": \"12dip\"", "\"gutter\": \"9pt\"");
        server.edit("publications/demo/layouts/grid.json", "\"lateralMargin\": \"12dip\"", "\"lateralMargin\": \"1.2.3pt\"");
        CollectionActivity activity = launch().get();
        waitForFrames(activity, "the cards", () -> !cardTitles(activity).isEmpty());
        BrowseView browseView = activity.findViewById(R.id.browse_view);
        // Points convert through the display's horizontal dpi: with an xdpi of 160, 9 * 160 / 72 =
        // 20 pixels.
        assertEquals(Math.round(9 * activity.getResources().getDisplayMetrics().xdpi / 72), browseView.getGutterPx());
        // The malformed margin comes out as 0 pixels, and the page still loads.
        assertEquals(0, browseView.getLateralMarginPx());
    }

    /** A browse page scrolled down keeps its place when the activity is recreated. */
    @Test
    public void aRecreatedBrowsePageKeepsItsScrollPosition() throws Exception {
        ActivityController<CollectionActivity> controller = launch();
        RecyclerView browseView = controller.get().findViewById(R.id.browse_view);
        // Half a list height of scrolling, then half a second of frames, leaves a non-zero offset
        // to restore.
        browseView.scrollBy(0, browseView.getHeight() / 2);
        frames(controller.get(), 500);
        int offset = browseView.computeVerticalScrollOffset();
        assertTrue(offset > 0);
        // recreate replaces the activity with a new instance built from its saved state, so the
        // browse view is looked up again inside the wait.
        controller.recreate();
        CollectionActivity activity = controller.get();
        waitForFrames(activity, "the browse page back at offset " + offset, () -> {
            RecyclerView restored = activity.findViewById(R.id.browse_view);
            // The check allows for the view not existing yet and requires the very same offset,
            // not just some scrolling.
            return restored != null && restored.computeVerticalScrollOffset() == offset;
        });
    }

    private static List<String> drawerEntries(RecyclerView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only TextView rows count, so the image row of the logo is skipped; only rows
            // currently laid out as children are seen.
            if (list.getChildAt(i) instanceof TextView) {
                entries.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return entries;
    }

    private static View drawerEntry(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // contentEquals compares the text's characters, so a styled label still matches a
            // plain String.
            if (list.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the missing text named instead of returning null for the caller to
        // trip on.
        throw new AssertionError("No drawer entry " + text);
    }
}
