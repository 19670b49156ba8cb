/*
 * Walks a producer from the sign-in screen to the project list, then opens and pins a project in
 * the viewer beside the list. The producer then signs out from the profile screen, reached through
 * the drawer's menu. The test checks that declining the sign-out confirmation keeps the session,
 * and that accepting it ends the session, returns to sign-in and empties the pinned collections in
 * the app's store. It also checks that a second sign-in reopens nothing.
 */
package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.utils.DatabaseUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Signing in from the preflight app's start, and signing out from the profile. */
@RunWith(RobolectricTestRunner.class)
public class PreflightSignInTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void signsInToTheDrawerAndSignsOutFromTheProfileUnpinningEverything() throws Exception {
        PreflightScreens.setUpDevice();
        ViewerTestSupport.billing();
        ActivityController<PreflightLoginActivity> login = PreflightScreens.launch();
        assertTrue(ViewerTestSupport.screenTexts(login.get()).contains("Sign in"));

        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.signIn(login);
        assertTrue(ViewerTestSupport.screenTexts(drawer.get()).contains("My Projects"));

        // A project open beside the list (multi-window, as the list opens projects), pinned.
        PreflightScreens.card(drawer.get(), "Sandbox").performClick();
        // The viewer is built by hand from the sent intent so the list is only paused, as beside
        // the viewer in a split screen, rather than stopped as follow would leave it.
        Intent open = ViewerTestSupport.nextStartedActivity();
        drawer.pause();
        ActivityController<CollectionActivity> viewer = Robolectric.buildActivity(CollectionActivity.class, open).setup();
        ViewerTestSupport.waitFor("the sandbox's cards", () -> ViewerTestSupport.screenTexts(viewer.get()).contains("Hello from the Sandbox"));
        // The wait lasts until the pin button exists and is shown, since looking it up earlier
        // could give null or a hidden view.
        ViewerTestSupport.waitFor("the pin button", () -> {
            View pin = viewer.get().findViewById(R.id.pin_circle_button);
            return pin != null && pin.isShown();
        });
        View pin = viewer.get().findViewById(R.id.pin_circle_button);
        pin.performClick();
        // The pinned state is read from the content description of the button's parent view, which
        // reads "pinned" once pinning is done.
        ViewerTestSupport.waitFor("the collection to be pinned", () -> "pinned".contentEquals(((View) pin.getParent()).getContentDescription()));
        // The app's own store, taken from its object graph, is asked directly, so pinning is
        // checked beyond what the screen shows.
        DatabaseUtils store = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
        assertFalse(pinned(store).isEmpty());
        viewer.pause();
        drawer.resume();

        // The menu's first row is the producer's profile.
        RecyclerView menu = PreflightScreens.openMenu(drawer.get());
        // row throws an AssertionError when no row shows the text, so this line alone asserts that
        // the menu shows the producer's email.
        PreflightScreens.row(menu, "pat.producer@example.com");
        PreflightScreens.row(menu, "Pat Producer").performClick();
        ActivityController<PreflightProfileActivity> profile = PreflightScreens.follow(drawer, PreflightProfileActivity.class);
        assertTrue(ViewerTestSupport.screenTexts(profile.get()).contains("Pat Producer"));

        // Declining the confirmation keeps the producer signed in.
        AlertDialog confirmation = confirmSignOut(profile.get());
        assertEquals("Sign out?", shadowOf(confirmation).getTitle().toString());
        // The dialog's buttons are views of its own layout, found by id rather than through
        // AlertDialog's button accessors.
        confirmation.findViewById(R.id.preflight_signout_dialog_negative).performClick();
        ViewerTestSupport.waitFor("the confirmation to close", () -> !confirmation.isShowing());
        assertTrue(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());

        // A new confirmation is opened, since the declined one has closed.
        confirmSignOut(profile.get()).findViewById(R.id.preflight_signout_dialog_positive).performClick();
        ViewerTestSupport.waitFor("the profile to close", () -> profile.get().isFinishing());
        assertFalse(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());
        PreflightScreens.leave(profile);

        // Back on the drawer, signed out: the sign-in screen again, and nothing stays pinned.
        drawer.restart();
        ActivityController<PreflightLoginActivity> again = PreflightScreens.follow(drawer, PreflightLoginActivity.class);
        assertTrue(ViewerTestSupport.screenTexts(again.get()).contains("Sign in"));
        // The store is polled until it is empty rather than read once.
        ViewerTestSupport.waitFor("the collections to be unpinned", () -> pinned(store).isEmpty());

        // Signing in again starts afresh: the project open at the sign-out isn't reopened (the
        // drawer reopened it once more on its way to the sign-in screen).
        while (shadowOf(again.get()).getNextStartedActivity() != null) {
            // skips what was started before
        }
        ActivityController<PreflightDrawerActivity> fresh = PreflightScreens.signIn(again);
        // signIn has already taken the drawer's intent, so any further started activity would be a
        // reopened project.
        assertNull(shadowOf(fresh.get()).getNextStartedActivity());
    }

    /** Taps "Sign Out" and waits for the confirmation with its buttons. */
    private static AlertDialog confirmSignOut(PreflightProfileActivity profile) {
        profile.findViewById(R.id.sign_out).performClick();
        ViewerTestSupport.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.preflight_signout_dialog_positive) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Every stored collection whose pin state is other than NONE, as the store's query returns
     * them.
     */
    private static List<FilteredCollection> pinned(DatabaseUtils store) {
        return store.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
    }
}
