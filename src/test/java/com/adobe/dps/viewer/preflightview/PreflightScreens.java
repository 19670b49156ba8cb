package com.adobe.dps.viewer.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The preflight app's screens as a producer meets them: the launcher's sign-in screen, the drawer
 * with the project list, the screens they start. Robolectric starts no activity by itself: the
 * activity a screen starts is built here from the intent it sent, and the screens it leaves are
 * stopped, as the system would.
 */
final class PreflightScreens {
    private PreflightScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a device has that Robolectric lacks: its Android id (the preflight app's device id) and a
     * browser for web links.
     */
    static void setUpDevice() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataScheme("http");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /** Starts the manifest's launcher activity: the sign-in screen. */
    @SuppressWarnings("unchecked")
    static ActivityController<PreflightLoginActivity> launch() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        assertEquals(PreflightLoginActivity.class, launcherClass);
        return Robolectric.buildActivity(PreflightLoginActivity.class, launch).setup();
    }

    /** Taps "Sign in" and follows to the drawer, waiting for the project list. */
    static ActivityController<PreflightDrawerActivity> signIn(ActivityController<PreflightLoginActivity> login) {
        login.get().findViewById(R.id.button_sign_in).performClick();
        ActivityController<PreflightDrawerActivity> drawer = follow(login, PreflightDrawerActivity.class);
        ViewerTestSupport.waitFor("the project list", () -> !projects(drawer.get()).isEmpty());
        return drawer;
    }

    /** Launches the app and signs in. */
    static ActivityController<PreflightDrawerActivity> launchAndSignIn() throws ClassNotFoundException {
        return signIn(launch());
    }

    /**
     * Waits for the activity that `from` starts, checks its class and starts it; `from` is stopped
     * (and destroyed if it finished), as the system does when the new one covers it.
     */
    static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> expected) {
        Intent intent = ViewerTestSupport.nextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        leave(from);
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Moves the activity out of view: stopped, and destroyed if it finished. */
    static void leave(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        if (controller.get().isFinishing()) {
            controller.destroy();
        }
    }

    /**
     * Opens the drawer's menu with the toolbar's menu button. The drawer slides in as the screen
     * draws frames, which Robolectric doesn't draw by itself: they are drawn here.
     */
    static RecyclerView openMenu(Activity drawer) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        RecyclerView menu = drawer.findViewById(R.id.left_drawer);
        Toolbar toolbar = drawer.findViewById(R.id.drawer_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if ("Open navigation drawer".contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription()))) {
                toolbar.getChildAt(i).performClick();
            }
        }
        ViewerTestSupport.waitForFrames(drawer, "the menu to open", () -> layout.isDrawerOpen(menu));
        return menu;
    }

    /**
     * Pulls the view down with a finger and lets go, as a producer refreshes a list. The refresh
     * starts when the spinner's animation ends, which needs real drawing: the test's graphics mode
     * NATIVE, with ShadowView's real view animations and draw traversals turned on before the
     * screen is made.
     */
    static void pullDown(View view) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float distance = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, 10 + distance * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, 10 + distance, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts of the project list's rows in order: account headers, project names, errors. */
    static List<String> projects(Activity drawer) {
        RecyclerView list = drawer.findViewById(R.id.projects_view);
        return list == null ? new ArrayList<>() : ViewerTestSupport.texts(list);
    }

    /** The row of a list showing the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ViewerTestSupport.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** The project card with this name. */
    static View card(Activity drawer, String name) {
        return row(drawer.findViewById(R.id.projects_view), name);
    }

    /**
     * Gives the producer the sign-in stand-in signs in (stubs/data/signin_account.json) these
     * accounts in the data folder's users.json, e.g. [{"id": "a", "title": "A", "permissions":
     * ["producer"], "projects": [{"id": "demo", "permissions": ["producer_preview"]}]}].
     */
    static void setProducerAccounts(Path data, String masters) throws Exception {
        setProducerField(data, "masters", new JSONArray(masters));
    }

    /** Sets a field of that producer in the data folder's users.json. */
    static void setProducerField(Path data, String name, Object value) throws Exception {
        String email = new JSONObject(read(Paths.get("stubs/data/signin_account.json"))).getString("email");
        JSONObject users = new JSONObject(read(data.resolve("users.json")));
        JSONArray producers = users.getJSONArray("producers");
        JSONObject producer = null;
        for (int i = 0; i < producers.length(); i++) {
            if (email.equals(producers.getJSONObject(i).getString("email"))) {
                producer = producers.getJSONObject(i);
            }
        }
        assertNotNull("the signed-in producer in users.json", producer);
        producer.put(name, value);
        Files.write(data.resolve("users.json"), users.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
