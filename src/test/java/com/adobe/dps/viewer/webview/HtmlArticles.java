package com.adobe.dps.viewer.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A reader's steps through the HTML articles of the demo publication, for the tests of the web
 * views: the launcher, a card's tap, the article's web view, the Back key, and what the WebView
 * itself would do (Robolectric's WebView loads nothing and fires no page callbacks).
 */
public final class HtmlArticles {
    private HtmlArticles() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The Play Store's billing service, as bound for the app of the running test (see bindBilling). */
    private static InAppBillingServiceStandIn billing;
    private static Application billingApp;

    /** Binds the Play Store's billing service for the app of the running test, once. */
    public static InAppBillingServiceStandIn bindBilling() throws IOException {
        if (billingApp != RuntimeEnvironment.getApplication()) {
            billingApp = RuntimeEnvironment.getApplication();
            billing = ViewerTestSupport.bindBilling(billingApp);
        }
        return billing;
    }

    /** Starts CollectionActivity with the intent (the Play Store's billing service bound first). */
    public static ActivityController<CollectionActivity> launch(Intent intent) throws IOException {
        bindBilling();
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /**
     * Run after each test: lets the app's background work (downloads of the articles near the one
     * read, refreshes) end. Its threads outlive the test, and with the next test's app made in the
     * same process they would work on that app's database and caches.
     */
    public static void letTheAppFinish() {
        settle(1500);
    }

    /** A tap on the card with the description (on the browse page in view), then that article's web view. */
    public static DpsSystemWebView open(CollectionActivity activity, String card, String title) {
        tapCard(activity, card);
        return webView(activity, title);
    }

    /** An article of the More Stories collection: its browse page brought into view, then its card. */
    public static DpsSystemWebView openFromMore(CollectionActivity activity, String card, String title) {
        showPage(activity, "more");
        return open(activity, card, title);
    }

    /** The browse page of a top-level collection, brought into view as the drawer does. */
    public static void showPage(CollectionActivity activity, String collection) {
        waitFor(activity, "the top-level browse pages", () -> focus(activity) != null);
        activity.navigateTo(Uri.parse("navto://collection/" + collection));
        waitFor(activity, "the page of " + collection, () -> collection.equals(focusName(activity)));
    }

    /** All shown views of a type in the activity's window, in view order. */
    public static <T extends View> List<T> find(CollectionActivity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void walk(View v, Class<T> type, List<T> out) {
        if (!v.isShown()) {
            return;
        }
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), type, out);
            }
        }
    }

    /**
     * Waits as ViewerTestSupport.waitFor does; on a time-out it prints what the screen showed and
     * what the app's threads were doing.
     */
    public static void waitFor(CollectionActivity activity, String what, BooleanSupplier condition) {
        try {
            ViewerTestSupport.waitFor(what, condition);
        } catch (AssertionError e) {
            System.out.println("Timed out waiting for " + what + "; focus: " + focusName(activity) + "; screen: "
                    + ViewerTestSupport.screenTexts(activity));
            for (DpsSystemWebView web : find(activity, DpsSystemWebView.class)) {
                System.out.println("  web view " + web.getContentDescription() + ": " + shadowOf(web).getLastLoadedUrl());
            }
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                System.out.println("Thread " + thread.getKey() + " " + thread.getKey().getState());
                for (StackTraceElement frame : thread.getValue()) {
                    System.out.println("    at " + frame);
                }
            }
            throw e;
        }
    }

    /** Taps the shown card whose description is the given one (its title and short abstract). */
    public static void tapCard(CollectionActivity activity, String description) {
        waitFor(activity, "the card " + description, () -> card(activity, description) != null);
        card(activity, description).performClick();
    }

    private static View card(CollectionActivity activity, String description) {
        for (View v : find(activity, View.class)) {
            if (v.isClickable() && v.getContentDescription() != null && description.contentEquals(v.getContentDescription())) {
                return v;
            }
        }
        return null;
    }

    /** Waits for the focused article to be the named one, then returns its loaded web view. */
    public static DpsSystemWebView webView(CollectionActivity activity, String title) {
        DpsSystemWebView[] found = {null};
        waitFor(activity, "the web view of " + title, () -> {
            CollectionElement focus = focus(activity);
            if (focus == null || !title.equals(focus.getContentElement().getTitle())) {
                return false;
            }
            for (DpsSystemWebView w : find(activity, DpsSystemWebView.class)) {
                String url = shadowOf(w).getLastLoadedUrl();
                if (title.contentEquals(w.getContentDescription()) && url != null && !"about:blank".equals(url)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The element in focus in the activity's collection fragment, or null before it has one. */
    public static CollectionElement focus(CollectionActivity activity) {
        CollectionFragment fragment = (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
        CollectionContext context = fragment == null ? null : fragment.getCollectionContext();
        return context == null ? null : context.getCollectionElementInFocus();
    }

    /** The name of the entity in focus, or null. */
    public static String focusName(CollectionActivity activity) {
        CollectionElement focus = focus(activity);
        return focus == null ? null : focus.getContentElement().getName();
    }

    /** What the WebView does once it has loaded its page: the client's page callbacks. */
    public static void pageLoaded(DpsSystemWebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        ViewerTestSupport.waitFor("the page's load to settle", () -> true);
    }

    /** The Back key, pressed and released. */
    public static void back(CollectionActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ViewerTestSupport.waitFor("the Back key to be handled", () -> true);
    }

    /** Lets the app run for a while (for checking that something does not happen). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ViewerTestSupport.waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** The text of one of the app's assets. */
    public static String asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Makes an app's activity answer the intent, as an installed app would. */
    public static void installActivity(Intent intent, String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The Cordova plugin manager of the web view the app built. */
    public static PluginManager pluginManager(DpsSystemWebView webView) throws ReflectiveOperationException {
        Field engine = DpsSystemWebView.class.getDeclaredField("_engine");
        engine.setAccessible(true);
        return ((DpsSystemWebViewEngine) engine.get(webView)).getCordovaWebView().getPluginManager();
    }
}
