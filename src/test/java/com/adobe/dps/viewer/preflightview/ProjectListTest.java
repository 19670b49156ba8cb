package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.util.List;

/**
 * The project list from the producer permissions service (amas): accounts as headers, projects as
 * cards with their logos, refreshed by a swipe; which projects a producer sees; its errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectListTest {
    @ClassRule
    public static final DemoServer server = DemoServer.overACopy();

    @Before
    public void setUp() throws Exception {
        server.restoreData();
        PreflightScreens.setUpDevice();
    }

    @After
    public void drawNoMore() {
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void listsTheProjectsWithTheirLogosAndRefreshesOnASwipe() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        assertEquals(List.of("Demo Company", "Demo Magazine", "Sandbox"), PreflightScreens.projects(drawer.get()));
        for (String[] project : new String[][] {{"Demo Magazine", "demo"}, {"Sandbox", "sandbox"}}) {
            ImageView logo = PreflightScreens.card(drawer.get(), project[0]).findViewById(R.id.project_logo);
            ViewerTestSupport.waitFor("the logo of " + project[0], () -> logo.getDrawable() instanceof GlideBitmapDrawable);
            Bitmap shown = ((GlideBitmapDrawable) logo.getDrawable()).getBitmap();
            Bitmap served = BitmapFactory.decodeFile(server.data().resolve("publications/" + project[1] + "/images/logo.png").toString());
            assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // The sandbox is no longer the producer's: a swipe down brings the list up to date.
        PreflightScreens.setProducerAccounts(server.data(), "[{'id': 'demo-co', 'title': 'Demo Company', 'permissions': ['producer'],"
                + " 'projects': [{'id': 'demo', 'permissions': ['producer_preview']}]}]");
        RecyclerView list = drawer.get().findViewById(R.id.projects_view);
        PreflightScreens.pullDown((android.view.View) list.getParent());
        ViewerTestSupport.waitFor("the refreshed list", () -> List.of("Demo Company", "Demo Magazine").equals(PreflightScreens.projects(drawer.get())));
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    public void showsOnlyProjectsTheProducerMayPreviewUnlessTheAccountIsAdministered() throws Exception {
        PreflightScreens.setProducerAccounts(server.data(), "["
                // An administrator sees every project, sorted by title.
                + "{'id': 'admin-co', 'title': 'Admin Company', 'permissions': ['master_admin'], 'projects': ["
                + "  {'id': 'sandbox', 'permissions': []}, {'id': 'demo', 'permissions': []}]},"
                // A producer sees only projects with a producer permission.
                + "{'id': 'demo-co', 'title': 'Demo Company', 'permissions': ['producer'], 'projects': ["
                + "  {'id': 'sandbox', 'permissions': ['reader']}, {'id': 'demo', 'permissions': ['producer_layout_view']}]},"
                // An account left with no project says so.
                + "{'id': 'other-co', 'title': 'Other Company', 'permissions': ['producer'], 'projects': ["
                + "  {'id': 'sandbox', 'permissions': ['reader']}]}]");
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        assertEquals(List.of("Admin Company", "Demo Magazine", "Sandbox", "Demo Company", "Demo Magazine",
                "Other Company", "This account has no projects to preview."), PreflightScreens.projects(drawer.get()));
    }

    @Test
    public void keepsTheListWhenARefreshFailsAndSaysSoWhenTheProducerHasNoAccounts() throws Exception {
        ActivityController<PreflightDrawerActivity> drawer = PreflightScreens.launchAndSignIn();
        List<String> listed = PreflightScreens.projects(drawer.get());
        assertEquals(List.of("Demo Company", "Demo Magazine", "Sandbox"), listed);

        // The service turns the producer's token away: the list stays as it was.
        PreflightScreens.setProducerField(server.data(), "accessToken", "expired-token");
        refresh(drawer);
        assertEquals(listed, PreflightScreens.projects(drawer.get()));

        // The service knows the producer but finds no account: the list says so.
        server.restoreData();
        PreflightScreens.setProducerAccounts(server.data(), "[]");
        refresh(drawer);
        assertEquals(List.of("Your account has no projects to preview."), PreflightScreens.projects(drawer.get()));
    }

    /** The producer comes back to the list (it refreshes when shown) and waits for the answer. */
    private static void refresh(ActivityController<PreflightDrawerActivity> drawer) {
        RecyclerView list = drawer.get().findViewById(R.id.projects_view);
        RecyclerView.Adapter<?> before = list.getAdapter();
        int asked = amasRequests();
        drawer.pause().resume();
        ViewerTestSupport.waitFor("the list to be redrawn", () -> amasRequests() > asked && list.getAdapter() != before);
        ViewerTestSupport.waitFor("the rows", () -> !list.isLayoutRequested());
    }

    private static int amasRequests() {
        return (int) server.requests().stream().filter(r -> r.startsWith("GET /amas/permissions")).count();
    }
}
