/*
 * Opens the Sandbox project from the project list in the viewer and checks the viewer's cards, the
 * publication request it made and its button back to the list. A second test keeps the list and
 * the viewer side by side and removes the project from the producer's accounts in the server's
 * data. It then checks that resuming the list brings up an access-removed prompt, whose confirming
 * button returns to the list and finishes the viewer.
 */
package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opening a project from the list in the viewer, going back to the list, and losing access to it. */
@RunWith(RobolectricTestRunner.class)
public class OpenProjectTest {
    /**
     * The server works over a copy of its data, since the second test rewrites the producer's
     * accounts there.
     */
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void setUp() throws Exception {
        // Restoring the data first undoes any earlier test's edit, so each test starts with the
        // Sandbox permitted.
        server.restoreData();
        PreflightScreens.setUpDevice();
        ViewerTestSupport.billing();
    }

    @Test
    public void opensTheProjectInTheViewerAndGoesBackToMyProjects() throws Exception {
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        PreflightScreens.card(drawer.get(), "Sandbox").performClick();
        ActivityController<CollectionActivity> viewer = PreflightScreens.follow(drawer, CollectionActivity.class);
        ViewerTestSupport.waitFor("the sandbox's cards", () -> ViewerTestSupport.screenTexts(viewer.get()).contains("Hello from the Sandbox"));
        assertTrue(ViewerTestSupport.screenTexts(viewer.get()).contains("Sandbox"));
        // The server logs each request as method and path, and the viewer must have asked for the
        // sandbox publication for the phone segment.
        assertTrue(server.requests().contains("GET /edge-preview/publication/sandbox?deviceSegment=phone_android"));

        viewer.get().findViewById(R.id.back_to_my_projects).performClick();
        // The back button must start the list screen and finish the viewer.
        assertEquals(PreflightDrawerActivity.class.getName(), ViewerTestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.get().isFinishing());
    }

    @Test
    public void promptsWhenTheOpenProjectIsNoLongerPermitted() throws Exception {
        // The project list and the viewer side by side (multi-window, as the list opens projects).
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        PreflightScreens.card(drawer.get(), "Sandbox").performClick();
        // The intent is taken and the viewer built by hand instead of through follow, so the list
        // is left paused rather than stopped, as in a split screen.
        Intent open = ViewerTestSupport.nextStartedActivity();
        drawer.pause();
        ActivityController<CollectionActivity> viewer = Robolectric.buildActivity(CollectionActivity.class, open).setup();
        ViewerTestSupport.waitFor("the sandbox's cards", () -> ViewerTestSupport.screenTexts(viewer.get()).contains("Hello from the Sandbox"));

        // The sandbox is taken from the producer; the list refreshes when the producer turns to it.
        PreflightScreens.setProducerAccounts(server.data(), "[{'id': 'demo-co', 'title': 'Demo Company', 'permissions': ['producer'],"
                + " 'projects': [{'id': 'demo', 'permissions': ['producer_preview']}]}]");
        // Pausing the viewer and resuming the list acts out the producer turning to the list,
        // which sets off its refresh.
        viewer.pause();
        drawer.resume();
        // The prompt appears only after the refresh answers, so the latest dialog is polled until
        // it is an AlertDialog that is showing.
        ViewerTestSupport.waitFor("the revoke prompt", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Access removed", shadowOf(prompt).getTitle().toString());
        assertEquals("You no longer have access to this project.", shadowOf(prompt).getMessage().toString());

        // The confirming button must start the list screen and finish the viewer.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PreflightDrawerActivity.class.getName(), ViewerTestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.get().isFinishing());
    }
}
