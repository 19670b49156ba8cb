package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.isOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.location;
import static com.adobe.dps.viewer.ViewerTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules of the browse page: elements come in pages and join the card matrix in order, and the
 * matrix places each card in the first gap that fits it. Here "home" (two columns) is served two
 * elements a page: welcome, fixed-layout | premium, metered | more, promo (a banner as wide as
 * the row) | archive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagingTest {
    private static final String PAGE = "GET /edge/publication/demo/view/home/elements?deviceSegment=phone_android&page=";
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @BeforeClass
    public static void twoElementsAPage() throws Exception {
        server.edit("publications/demo/views/home.json", "\"pageSize\": 6", "\"pageSize\": 2");
    }

    @Test
    public void pagesJoinTheMatrixInOrderOnceEachAndCardsFillTheFirstGapThatFits() throws Exception {
        CollectionActivity activity = launch().get();
        RecyclerView browseView = activity.findViewById(R.id.browse_view);

        // Scrolls to the end, noting each card once, where it sits in the whole page.
        Map<View, int[]> seen = new LinkedHashMap<>();
        int last = -1;
        for (int i = 0; i < 30 && !(browseView.computeVerticalScrollOffset() == last && server.requests().contains(PAGE + 4)); i++) {
            last = browseView.computeVerticalScrollOffset();
            for (ImageCardView view : views(browseView, ImageCardView.class)) {
                if (isOnScreen(view) && !seen.containsKey(view)) {
                    int[] at = location(view);
                    seen.put(view, new int[] {at[0], at[1] + browseView.computeVerticalScrollOffset(), view.getWidth()});
                }
            }
            browseView.scrollBy(0, 150);
            frames(activity, 300);
        }
        Map<String, int[]> cards = new LinkedHashMap<>();
        for (Map.Entry<View, int[]> card : seen.entrySet()) {
            cards.put(((TextView) card.getKey().findViewById(R.id.card_textfield_1)).getText().toString(), card.getValue());
        }
        List<String> order = new ArrayList<>(cards.keySet());
        order.sort((a, b) -> cards.get(a)[1] != cards.get(b)[1] ? Integer.compare(cards.get(a)[1], cards.get(b)[1])
                : Integer.compare(cards.get(a)[0], cards.get(b)[0]));
        // The banner has no title. The archive, on the last page, fills the gap beside "More
        // Stories" that the banner, too wide for it, left behind.
        assertEquals(Arrays.asList("Welcome", "Fixed Layout", "Premium Story", "Metered Story", "More Stories",
                "From the Archive", ""), order);
        int[] more = cards.get("More Stories");
        int[] archive = cards.get("From the Archive");
        int[] banner = cards.get("");
        assertEquals(more[1], archive[1]);
        assertTrue(archive[0] > more[0]);
        assertTrue("the banner spans the row", banner[2] > more[2] + archive[2]);

        // Each page was asked for once, and none past the last.
        for (int page = 2; page <= 4; page++) {
            assertEquals("page " + page, 1, count(server.requests(), PAGE + page));
        }
        assertEquals(0, count(server.requests(), PAGE + 5));
    }

    private static int count(List<String> requests, String request) {
        return (int) requests.stream().filter(request::equals).count();
    }
}
