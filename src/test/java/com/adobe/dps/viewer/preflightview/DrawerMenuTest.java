/*
 * Signs in against the demo server, opens the drawer's menu and checks that each legal row starts
 * a browser view of the URL held in the app's string resources. It then opens the profile row and
 * checks the profile screen's texts. Finally it taps the toolbar's back button, which must finish
 * the profile screen.
 */
package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's menu: the producer's profile, and the terms, privacy and third-party notices. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    /**
     * One demo server serves every test of the class, and this class only reads from it.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void opensTheProfileAndTheLegalPages() throws Exception {
        PreflightScreens.setUpDevice();
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        RecyclerView menu = PreflightScreens.openMenu(drawer.get());

        // Each entry pairs a row's label with the URL its tap must open.
        String[][] pages = {
                {"Terms of Use", drawer.get().getString(R.string.preflight_drawer_terms_of_use_url)},
                {"Privacy Policy", drawer.get().getString(R.string.preflight_drawer_privacy_policy_url)},
                {"Third-Party Notices", drawer.get().getString(R.string.preflight_drawer_third_party_notices_url)}};
        for (String[] page : pages) {
            PreflightScreens.row(menu, page[0]).performClick();
            // Robolectric records the started intent instead of opening a browser, so the intent
            // is taken from that record.
            Intent browse = ViewerTestSupport.nextStartedActivity();
            // The row's label is the assertion message, naming the row that failed.
            assertEquals(page[0], Intent.ACTION_VIEW, browse.getAction());
            assertEquals(page[0], page[1], browse.getDataString());
        }

        PreflightScreens.row(menu, "Pat Producer").performClick();
        ActivityController<PreflightProfileActivity> profile = PreflightScreens.follow(drawer, PreflightProfileActivity.class);
        assertTrue(ViewerTestSupport.screenTexts(profile.get()).containsAll(java.util.List.of("My Account", "Pat Producer", "Sign Out")));
        // Its toolbar's back button returns to the projects.
        Toolbar toolbar = profile.get().findViewById(R.id.profile_toolbar);
        // The back button is found among the toolbar's children by its content description, and
        // each child that matches is tapped.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if ("My Projects".contentEquals(String.valueOf(child.getContentDescription()))) {
                child.performClick();
            }
        }
        // Finishing is checked rather than destruction, since Robolectric runs no lifecycle step
        // the test doesn't call.
        assertTrue(profile.get().isFinishing());
    }
}
