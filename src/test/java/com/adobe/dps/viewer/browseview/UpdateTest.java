package com.adobe.dps.viewer.browseview;

import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.isOnScreen;
import static com.adobe.dps.viewer.ViewerTestSupport.launch;
import static com.adobe.dps.viewer.ViewerTestSupport.location;
import static com.adobe.dps.viewer.ViewerTestSupport.pause;
import static com.adobe.dps.viewer.ViewerTestSupport.shown;
import static com.adobe.dps.viewer.ViewerTestSupport.swipe;
import static com.adobe.dps.viewer.ViewerTestSupport.tap;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.animation.Animation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/**
 * Job: new versions from the server. The server derives versions from its data, so each test
 * publishes a change by editing its copy of the demo data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void restoreData() throws Exception {
        server.restoreData();
    }

    private static void publishWelcomeBack() throws Exception {
        server.edit("publications/demo/articles/welcome/article.json", "\"title\": \"Welcome\"", "\"title\": \"Welcome Back\"");
    }

    @Test
    public void pullingTheBrowsePageDownShowsTheNewContent() throws Exception {
        CollectionActivity activity = launch().get();
        publishWelcomeBack();
        pullToRefresh(activity);
        waitForFrames(activity, "the new version", () -> cardTitles(activity).contains("Welcome Back"));
        assertFalse(cardTitles(activity).contains("Welcome"));
    }

    @Test
    public void theUpdatePillAppearsForANewVersionAndApplyingItShowsTheNewContent() throws Exception {
        CollectionActivity activity = launch().get();
        // Checking while nothing changed shows no pill.
        shadowOf(activity).clickMenuItem(R.id.refresh_button);
        pause(1500);
        assertFalse(isOnScreen(activity.findViewById(R.id.pill_text)));

        publishWelcomeBack();
        shadowOf(activity).clickMenuItem(R.id.refresh_button);
        waitForFrames(activity, "the update pill", () -> isOnScreen(activity.findViewById(R.id.pill_text)));
        // The pill only offers the update; the page still shows what it showed.
        assertEquals("Welcome", cardTitles(activity).get(0));

        tap(activity, activity.findViewById(R.id.pill_text));
        waitForFrames(activity, "the new version", () -> cardTitles(activity).contains("Welcome Back"));
        waitForFrames(activity, "the pill to go", () -> !isOnScreen(activity.findViewById(R.id.pill_text)));
    }

    /**
     * Pulls the browse page on screen down until its refresh spinner shows. The spinner's layout
     * starts the refresh when its settling animation ends (View.onAnimationEnd); Robolectric runs
     * view animations on its own and never calls that, so it is called here once the animation
     * has ended, as a device's drawing would.
     */
    private static void pullToRefresh(CollectionActivity activity) throws ReflectiveOperationException {
        SwipeRefreshLayout refresh = shown(activity.getWindow().getDecorView(), SwipeRefreshLayout.class).stream()
                .filter(view -> isOnScreen(view)).reduce((first, second) -> second).orElse(null);
        assertNotNull("a browse page on screen", refresh);
        int[] at = location(refresh);
        float x = at[0] + refresh.getWidth() / 2f;
        swipe(activity, x, at[1] + 40, x, at[1] + 40 + 300);
        View spinner = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                spinner = refresh.getChildAt(i);
            }
        }
        Animation settling = spinner.getAnimation();
        assertTrue("The pull started a refresh", refresh.isRefreshing() && settling != null);
        waitForFrames(activity, "the refresh spinner to settle", settling::hasEnded);
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        onAnimationEnd.invoke(spinner);
    }
}
