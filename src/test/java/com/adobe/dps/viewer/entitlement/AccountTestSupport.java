package com.adobe.dps.viewer.entitlement;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.paywall.PaywallView;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.webview.DpsSystemWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * What the sign-in, paywall, purchase and entitlement tests share: the stand-in server over a
 * private copy of the demo data (which a test may edit: the server reads it on every request),
 * the launcher activity, and a reader's look at the screen, the drawer, the dialogs and the
 * paywall.
 */
public final class AccountTestSupport {
    public static final String READER = "reader@example.com";
    public static final String PASSWORD = "reader-pass";

    private static Path _data = null;
    private static final List<ActivityController<CollectionActivity>> _launched = new ArrayList<>();

    private AccountTestSupport() {
    }

    /** Starts the server over a fresh copy of the demo data (call from @BeforeClass). */
    public static StandInServer.Handle startServer() throws IOException {
        _data = Files.createTempDirectory("entitle-data");
        resetData();
        return StandInServer.start(ViewerTestSupport.settingsPort(), _data);
    }

    /** Stops the server and removes the copy (call from @AfterClass). */
    public static void stopServer(StandInServer.Handle server) throws IOException {
        server.stop();
        delete(_data);
    }

    /** Puts the demo data back as it was, undoing a test's edits (call from @Before). */
    public static void resetData() throws IOException {
        Path demo = Paths.get(System.getProperty("standin.data", "stubs/server/demo"));
        delete(_data);
        try (Stream<Path> files = Files.walk(demo)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = _data.resolve(demo.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
    }

    /** Replaces text in a file of the data copy, e.g. edit("service.json", "3600000", "1000"). */
    public static void edit(String file, String from, String to) throws IOException {
        Path path = _data.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(from + " in " + file, text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Removes a file from the data copy, e.g. to make the server answer 404 for the project. */
    public static void remove(String file) throws IOException {
        Files.delete(_data.resolve(file));
    }

    public static String project() {
        return "publications/demo/project.json";
    }

    private static void delete(Path dir) throws IOException {
        if (dir != null && Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    if (!p.equals(dir)) {
                        Files.delete(p);
                    }
                }
            }
        }
    }

    /** The launcher activity, once the home browse page shows its cards. */
    public static CollectionActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, launch).setup();
        _launched.add(controller);
        CollectionActivity activity = controller.get();
        waitFor("the home browse page", () -> card(activity, "Premium Story") != null);
        return activity;
    }

    /**
     * Closes the activities a test launched and waits (up to ten seconds) for the app's background
     * work to end (call from @After). The next test's app is made in this same process, and the
     * work of this one must not run on into it.
     */
    public static void closeApp() throws ReflectiveOperationException {
        for (ActivityController<CollectionActivity> controller : _launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        _launched.clear();
        java.lang.reflect.Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(
                MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class));
        long end = System.currentTimeMillis() + 10000;
        while (executor.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper (moving its clock on, so that animations end) until the condition
     * holds; fails after 30 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** All shown views of a type under a view, in view order. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The shown texts under a view, in view order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(root, TextView.class)) {
            if (view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The shown card whose content description starts with the title, or null. */
    public static View card(Activity activity, String title) {
        for (View view : shown(activity.getWindow().getDecorView(), View.class)) {
            if (view.isClickable() && view.getContentDescription() != null
                    && view.getContentDescription().toString().startsWith(title + " ")) {
                return view;
            }
        }
        return null;
    }

    /** Taps a card of the browse page, then waits for its article to show its paywall or content. */
    public static void openArticle(CollectionActivity activity, String title) {
        waitFor("the card " + title, () -> card(activity, title) != null);
        card(activity, title).performClick();
        waitFor(title + " to open", () -> paywall(activity) != null || articleWebView(activity, title) != null);
    }

    /** The paywall on the screen (not one of a neighbouring article beside it), or null. */
    public static PaywallView paywall(Activity activity) {
        for (PaywallView paywall : shown(activity.getWindow().getDecorView(), PaywallView.class)) {
            if (onScreen(paywall)) {
                return paywall;
            }
        }
        return null;
    }

    private static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** The shown web view of the article's downloaded content, or null. */
    public static DpsSystemWebView articleWebView(Activity activity, String title) {
        for (DpsSystemWebView webView : shown(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (title.contentEquals(webView.getContentDescription()) && url != null && !"about:blank".equals(url)) {
                return webView;
            }
        }
        return null;
    }

    /**
     * Waits until the article shows its content and no paywall. Robolectric's WebView loads
     * nothing, so this then does what the WebView does once the page is loaded: its client's page
     * callbacks.
     */
    public static void waitForContent(CollectionActivity activity, String title) {
        try {
            waitFor("the content of " + title, () -> paywall(activity) == null && articleWebView(activity, title) != null);
            DpsSystemWebView webView = articleWebView(activity, title);
            String url = shadowOf(webView).getLastLoadedUrl();
            webView.getWebViewClient().onPageStarted(webView, url, null);
            webView.getWebViewClient().onPageFinished(webView, url);
            idle(200);
        } catch (AssertionError e) {
            List<String> webViews = new ArrayList<>();
            for (DpsSystemWebView w : shown(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
                webViews.add(w.getContentDescription() + " " + shadowOf(w).getLastLoadedUrl());
            }
            throw new AssertionError(e.getMessage() + "; paywall " + paywall(activity) + ", web views " + webViews
                    + ", screen " + ViewerTestSupport.screenTexts(activity));
        }
    }

    /** Taps "Tap to see purchase options" and returns the offers' texts (label, description, price). */
    public static List<String> offers(Activity activity) {
        paywall(activity).findViewById(R.id.paywall_tap_to_purchase).performClick();
        RecyclerView offers = paywall(activity).findViewById(R.id.paywall_offers_recycler_view);
        waitFor("the offers", () -> offers.isShown() && offers.getChildCount() > 0);
        return texts(offers);
    }

    /** The drawer's sign-in item as it reads now: "Sign In" or "Sign Out". */
    public static TextView drawerSignInItem(CollectionActivity activity) {
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        String signIn = activity.getString(R.string.menu_sign_in);
        String signOut = activity.getString(R.string.menu_sign_out);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item instanceof TextView) {
                String text = ((TextView) item).getText().toString();
                if (text.equals(signIn) || text.equals(signOut)) {
                    return (TextView) item;
                }
            }
        }
        throw new AssertionError("No sign-in item in the drawer");
    }

    /** Opens the drawer with the toolbar's button and taps its sign-in item. */
    public static void tapDrawerSignIn(CollectionActivity activity) {
        for (View view : shown(activity.getWindow().getDecorView(), View.class)) {
            if (activity.getString(R.string.openDrawer).contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
                view.performClick();
                break;
            }
        }
        idle(300);
        drawerSignInItem(activity).performClick();
        idle(300);
    }

    /** The dialog fragment shown under the tag, once it shows. */
    public static DialogFragment dialog(Activity activity, String tag) {
        waitFor("the dialog " + tag, () -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Fills the native sign-in dialog and taps its Sign In button. */
    public static void submitSignIn(View dialog, String id, String password) {
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(id);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
        dialog.findViewById(R.id.auth_button_positive).performClick();
    }

    /** Network on or off, as the system tells the app: the active network and its broadcast. */
    public static void setConnected(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's stored article of this name (the newest version the app has seen). */
    public static com.adobe.dps.viewer.model.Article article(String name) {
        return MainApplication.getApplication().getApplicationGraph().get(com.adobe.dps.viewer.utils.DatabaseUtils.class)
                .getLatestArticleByName(name);
    }

    /** Whether the app holds a valid entitlement to the product now. */
    public static boolean owns(String productId) {
        Entitlement entitlement = entitlementService().getExistingEntitlement(java.util.Collections.singletonList(productId), false);
        return entitlement != null && entitlement.isEntitlement();
    }

    /** The app's entitlement service (one per app). */
    public static EntitlementService entitlementService() {
        return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
    }
}
