package com.adobe.dps.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.view.ArticleView;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.library.settings.SettingsActivity;
import com.adobe.mobile.Analytics;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * What the tests and the start share: the Play Store's billing service bound as the device would
 * bind it, the launcher, waiting for the app's background work and letting the display run, a
 * reader's look at the screen and a reader's fingers, the system's part for networks, started
 * activities and services, the app's local settings and the hits the analytics SDK stand-in sent.
 * The stand-in server for a test class is DemoServer.
 */
public final class ViewerTestSupport {
    private ViewerTestSupport() {
    }

    /** The port of Endpoints/ConfigurationService in res/raw/application_settings.xml. */
    public static int settingsPort() throws IOException {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/application_settings.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<ConfigurationService>http://[^:/]+:(\\d+)/").matcher(settings);
        if (!m.find()) {
            throw new IllegalStateException("No configuration service port in the settings");
        }
        return Integer.parseInt(m.group(1));
    }

    /** Starts the stand-in server with the demo publication (or the data folder in -Dstandin.data). */
    public static StandInServer.Handle startServer() throws IOException {
        return StandInServer.start(settingsPort(), Paths.get(System.getProperty("standin.data", "stubs/server/demo")));
    }

    private static Application _billingApp = null;
    private static InAppBillingServiceStandIn _billing = null;

    /**
     * The billing stand-in bound for the billing intent of the running test's app, as the Play
     * Store would be; bound on the first call for each app.
     */
    public static InAppBillingServiceStandIn billing() {
        Application app = RuntimeEnvironment.getApplication();
        if (_billingApp != app) {
            try {
                _billing = new InAppBillingServiceStandIn(app);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            _billingApp = app;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
                    _billing);
        }
        return _billing;
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CollectionActivity.class.getName());
    }

    /** Starts the launcher activity, as the launcher does, and waits for the demo's browse page. */
    public static ActivityController<CollectionActivity> launch() {
        ActivityController<CollectionActivity> controller = launch(launcherIntent());
        waitFor("the browse page", () -> card(controller.get(), "Welcome") != null);
        return controller;
    }

    /** Starts CollectionActivity with the intent, the Play Store's billing service bound. */
    public static ActivityController<CollectionActivity> launch(Intent intent) {
        billing();
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds; fails after 60 seconds, printing what the
     * current screen shows and every thread's stack.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Activity current = MainApplication.getCurrentActivity();
                System.err.println("Timed out waiting for " + what + "; the screen shows "
                        + (current == null ? "nothing" : screenTexts(current)));
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(thread.getKey() + " " + thread.getKey().getState());
                    for (StackTraceElement frame : thread.getValue()) {
                        System.err.println("    at " + frame);
                    }
                }
                fail("Timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets the app run for a while in real time, the clock standing (to see that nothing happens). */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** waitFor with the display running: frame by frame (see frames) until the condition holds. */
    public static void waitForFrames(Activity activity, String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            frame(activity);
            return condition.getAsBoolean();
        });
    }

    /**
     * Lets the display run for that long on the app's clock: each frame the clock moves on, what is
     * due runs and the activity's window is drawn (Robolectric draws nothing itself, and scrolling,
     * flinging and view animations move only while drawn), with a little real time for the app's
     * background threads.
     */
    public static void frames(Activity activity, long millis) {
        for (long t = 0; t < millis; t += FRAME_MS) {
            frame(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final long FRAME_MS = 16;

    private static void frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        if (!activity.isDestroyed()) {
            draw(activity);
        }
        sleep(5);
    }

    private static Bitmap _frame = null;

    /** Draws the activity's window as the display does for a frame, and returns the picture. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (_frame == null || _frame.getWidth() != root.getWidth() || _frame.getHeight() != root.getHeight()) {
                _frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            setDrawingTime(root, SystemClock.uptimeMillis());
            root.draw(new Canvas(_frame));
        }
        return _frame;
    }

    /** The frame time animations read, which a device sets before each frame it draws. */
    private static void setDrawingTime(View root, long time) {
        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(root);
            if (attachInfo != null) {
                Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
                drawingTime.setAccessible(true);
                drawingTime.setLong(attachInfo, time);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts and content descriptions of the activity's window, in view order. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(activity.getWindow().getDecorView(), View.class)) {
            if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
                texts.add("[" + view.getContentDescription() + "]");
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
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

    /** The views of a type under a view and the view itself, shown or not, in view order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, false, found);
        return found;
    }

    /** The shown views of a type under a view and the view itself, in view order. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, true, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, boolean shownOnly, List<T> found) {
        if (shownOnly && !view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, shownOnly, found);
            }
        }
    }

    /** The first shown view whose text or content description is the given one, or null. */
    public static View find(Activity activity, String text) {
        for (View view : shown(activity.getWindow().getDecorView(), View.class)) {
            if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                    || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) {
                return view;
            }
        }
        return null;
    }

    /**
     * Waits for a shown view with that text or content description and clicks it, as a reader's
     * tap would: a list's row as the list's item, anything else as the nearest clickable view
     * holding it.
     */
    public static void click(Activity activity, String text) {
        View[] target = {null};
        waitFor("something showing \"" + text + "\" to click", () -> (target[0] = clickTarget(find(activity, text))) != null);
        if (target[0].getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) target[0].getParent();
            int position = list.getPositionForView(target[0]);
            list.performItemClick(target[0], position, list.getItemIdAtPosition(position));
        } else {
            target[0].performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickTarget(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView) {
                return v;
            }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    /** Whether the view is shown and at least partly inside the window. */
    public static boolean isOnScreen(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Rect visible = new Rect();
        return view.getGlobalVisibleRect(visible) && !visible.isEmpty();
    }

    public static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** The card on screen whose title is the given one, or null. */
    public static ImageCardView card(Activity activity, String title) {
        for (ImageCardView card : shown(activity.getWindow().getDecorView(), ImageCardView.class)) {
            TextView titleView = card.findViewById(R.id.card_textfield_1);
            if (isOnScreen(card) && titleView != null && title.contentEquals(titleView.getText())) {
                return card;
            }
        }
        return null;
    }

    /** The titles of the cards on screen, top to bottom, left to right. */
    public static List<String> cardTitles(Activity activity) {
        List<View> cards = new ArrayList<>();
        for (ImageCardView card : shown(activity.getWindow().getDecorView(), ImageCardView.class)) {
            if (isOnScreen(card)) {
                cards.add(card);
            }
        }
        cards.sort((a, b) -> {
            int[] pa = location(a);
            int[] pb = location(b);
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        List<String> titles = new ArrayList<>();
        for (View card : cards) {
            titles.add(((TextView) card.findViewById(R.id.card_textfield_1)).getText().toString());
        }
        return titles;
    }

    /** Whether an article (not a browse page) is on screen. */
    public static boolean articleOnScreen(Activity activity) {
        return shown(activity.getWindow().getDecorView(), ArticleView.class).stream().anyMatch(ViewerTestSupport::isOnScreen);
    }

    /** A finger's tap in the middle of the view; then the double-tap timeout passes. */
    public static void tap(Activity activity, View view) {
        int[] at = location(view);
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger down and up at one point of the window; then the double-tap timeout passes. */
    public static void tap(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
        frames(activity, 500);
    }

    /** A quick drag from one point of the window to another, as a fling (it moves as the display runs). */
    public static void swipe(Activity activity, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(activity, t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(activity, t, t + 60, MotionEvent.ACTION_UP, x1, y1);
    }

    public static void touch(Activity activity, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The Back key, pressed and released. */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent nextStartedActivity() {
        Intent[] started = {null};
        waitFor("an activity to start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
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

    private static int _startId = 0;

    /**
     * The system's part for a started service: each startService intent sent so far for the
     * service's class goes to it (made on the first, kept while it runs, destroyed once it stops
     * itself); intents for other services are dropped. Returns the service the last intent went
     * to, or the given one when there was none.
     */
    public static <S extends Service> ServiceController<S> runStartedServices(Class<S> type, ServiceController<S> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(type, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++_startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Network on or off, as the system tells the app: the active network and its broadcast. */
    public static void setConnected(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a local setting (a key of res/raw/application_settings.xml) in the settings the app has
     * read, as if the file said so.
     */
    @SuppressWarnings("unchecked")
    public static void setSetting(String key, String value) throws ReflectiveOperationException {
        SettingsService settingsService = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        ((Map<String, Object>) settings.get(settingsService)).put(key, value);
    }

    /**
     * Opens the settings screen over the collection, taps the row with that title and goes back,
     * with the collection paused and stopped meanwhile as on a device.
     */
    public static void tapInSettings(ActivityController<CollectionActivity> collection, String title) {
        collection.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        frames(settings.get(), 100);
        click(settings.get(), title);
        settings.pause().stop().destroy();
        collection.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hits of that name (action, or state by its event) the analytics SDK stand-in has sent so far. */
    public static List<Analytics.Hit> hits(String name) {
        List<Analytics.Hit> hits = new ArrayList<>();
        for (Analytics.Hit hit : Analytics.getTrackedHits()) {
            if (hit.name.equals(name) || name.equals(hit.data.get("dps.event"))) {
                hits.add(hit);
            }
        }
        return hits;
    }

    /** Waits for the analytics SDK stand-in to send a hit of that name and returns the last. */
    public static Analytics.Hit waitForHit(String name) {
        waitFor("the analytics hit " + name, () -> !hits(name).isEmpty());
        List<Analytics.Hit> hits = hits(name);
        return hits.get(hits.size() - 1);
    }

    /**
     * Waits until the app's analytics thread has handled every event sent to it so far, so that
     * what the analytics SDK stand-in has not sent by then was dropped.
     */
    public static void analyticsHandled() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("AnalyticsEventHandler") && thread.isAlive()) {
                Looper looper = ((HandlerThread) thread).getLooper();
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Robolectric makes a new application for each test in one process; the app keeps a few things
     * for the whole process. This clears them, as a new process would.
     */
    /** Waits up to the given time for the app's background executor to run out of tasks. */
    public static void waitForBackgroundWork(long millis) throws ReflectiveOperationException {
        Field pool = com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor.class.getDeclaredField("_instance");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(
                MainApplication.getApplication().getApplicationGraph().get(com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor.class));
        long end = System.currentTimeMillis() + millis;
        while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public static void resetProcess() throws ReflectiveOperationException {
        ((AtomicInteger) getStatic(com.adobe.dps.viewer.persistence.ApplicationOpenHelper.class, "_instanceCount")).set(0);
        // A new process restores the store's purchases once, when its first collection shows.
        ((java.util.concurrent.atomic.AtomicBoolean) getStatic(com.adobe.dps.viewer.collectionview.controller.CollectionViewController.class, "_needsRestorePurchases")).set(true);
        if (Looper.getMainLooper() == null) {
            return; // before the sandbox's first app, the app's classes hold nothing yet
        }
        // The previous app's background work (downloads of the articles near the one read,
        // refreshes) would otherwise run on into the next app, writing through the shared DAOs into
        // its database: give it up to ten seconds to end, the tasks queued as well as the running.
        if (MainApplication.getApplication() != null) {
            waitForBackgroundWork(10000);
        }
        FirebaseApp.clearInstancesForTest();
        setStatic(com.bumptech.glide.Glide.class, "glide", null);
        setStatic(com.adobe.dps.viewer.glide.DpsDiskLruCacheWrapper.class, "_wrapper", null);
        setStatic(MainApplication.class, "_publication", null);
        setStatic(MainApplication.class, "_isFirstActivityLaunch", true);
        setStatic(MainApplication.class, "_currentActivity", null);
        setStatic(com.adobe.dps.viewer.collectionview.CollectionActivity.class, "_navToUri", null);
        setStatic(com.adobe.dps.viewer.collectionview.controller.CollectionViewController.class, "_hasInitialApplicationRunnableBeenRequested", false);
        setStatic(com.adobe.dps.viewer.collectionview.controller.CollectionViewController.class, "_hasInitialApplicationRunnableCompleted", false);
        setStatic(com.adobe.dps.viewer.content.MediaPlaybackManager.class, "_backgroundAudioPlayable", null);
        // The entitlement class keeps its DAO as well: the previous app's purchases and sign-ins.
        setStatic(com.adobe.dps.viewer.entitlement.Entitlement.class, "_dao", null);
        // The model classes keep their DAOs, which belong to the previous app's database.
        try (java.util.stream.Stream<java.nio.file.Path> classes = Files.walk(Paths.get("target/classes/com/adobe/dps/viewer/model"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) classes::iterator) {
                String name = Paths.get("target/classes").relativize(file).toString();
                if (name.endsWith(".class")) {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
                    for (Field field : type.getDeclaredFields()) {
                        if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == com.j256.ormlite.dao.Dao.class) {
                            setStatic(type, field.getName(), null);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
