package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.card;
import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Job: the app starts from the launcher and shows the top-level collection's browse page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void theLauncherShowsTheBrowsePageOfCardsWithTitlesAndThumbnails() throws Exception {
        CollectionActivity activity = launch().get();
        waitForFrames(activity, "the first cards", () -> cardTitles(activity).size() >= 4);
        // The top-level content opens on its first element, the "home" collection: two cards a row.
        assertEquals(Arrays.asList("Welcome", "Fixed Layout", "Premium Story", "Metered Story"),
                cardTitles(activity).subList(0, 4));
        waitForFrames(activity, "the thumbnails", () -> cardTitles(activity).stream().allMatch(
                title -> ((ImageView) card(activity, title).findViewById(R.id.card_thumbnail)).getDrawable() != null));
        TextView title = card(activity, "Welcome").findViewById(R.id.card_textfield_1);
        // The card template sets the title in 16dip type: one full line of it shows.
        assertTrue("the title has its type size", title.getTextSize() >= 16 * activity.getResources().getDisplayMetrics().density);
        assertTrue("the title is not squeezed", title.getHeight() >= title.getLineHeight());
        assertEquals("Demo Magazine", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The endpoints came from the configuration service, the cards from the edge it named.
        assertTrue(server.requests().contains("GET /config/1?role=viewer"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /edge/publication/demo?")));
    }
}
