package com.adobe.dps.viewer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.library.settings.SettingsActivity;
import com.adobe.mobile.Analytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the push, analytics, settings and share tests share: the launcher screen showing the demo
 * publication, finding what a reader would tap, the display's frames for animations, the activities
 * the app starts, the hits the analytics SDK stand-in sent, and a local setting as the app reads it.
 */
public final class ReaderSupport {
    private ReaderSupport() {
    }

    /** Launches the launcher activity (CollectionActivity) and waits until the demo publication's cards show. */
    public static ActivityController<CollectionActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CollectionActivity.class.getName());
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, launch).setup();
        try {
            ViewerTestSupport.waitFor("the demo publication's cards",
                    () -> find(controller.get(), "Welcome Start here") != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + ViewerTestSupport.screenTexts(controller.get()), e);
        }
        return controller;
    }

    /** The shown view whose text or content description is the given one, or null. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the shown view with that text or content description: a list's row is clicked as the
     * list's item, anything else as the nearest clickable view holding it.
     */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("Nothing on screen shows \"" + text + "\"", view);
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the middle of the screen, where the page is, and lets the tap be confirmed. */
    public static void tapPage(Activity activity) {
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        frames(activity, ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Lets the display run for a while: the clock advances frame by frame and the window draws. */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /**
     * Opens the settings screen over the collection, taps the row with that title and goes back,
     * with the collection paused and stopped meanwhile as on a device.
     */
    public static void tapInSettings(ActivityController<CollectionActivity> collection, String title) {
        collection.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        frames(settings.get(), 100);
        tap(settings.get(), title);
        settings.pause().stop().destroy();
        collection.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent nextStartedActivity() {
        Intent[] started = {null};
        ViewerTestSupport.waitFor("an activity to start",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The hits of that name the analytics SDK stand-in has sent so far. */
    public static List<Analytics.Hit> hits(String name) {
        List<Analytics.Hit> hits = new ArrayList<>();
        for (Analytics.Hit hit : Analytics.getTrackedHits()) {
            if (hit.name.equals(name) || name.equals(hit.data.get("dps.event"))) {
                hits.add(hit);
            }
        }
        return hits;
    }

    /** Waits for the analytics SDK stand-in to send a hit of that name (action, or state by its event) and returns the last. */
    public static Analytics.Hit waitForHit(String name) {
        ViewerTestSupport.waitFor("the analytics hit " + name, () -> !hits(name).isEmpty());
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
}
