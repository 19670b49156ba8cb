package com.adobe.dps.viewer.browseview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Acts as a reader on the collection screen: launches the app, lets time pass as on a device
 * (the clock moves and the window is drawn, which runs scrolling and snapping), taps, drags and
 * pulls with real touch events, and reads what is on the screen.
 */
public final class Reader {
    private static Bitmap _frame = null;

    private Reader() {
    }

    /** A copy of the demo data folder that a test may change (the server reads it on each request). */
    public static Path copyOfDemoData() throws IOException {
        Path copy = Files.createTempDirectory("standin-data");
        Path demo = Paths.get("stubs/server/demo");
        try (Stream<Path> files = Files.walk(demo)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(demo.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return copy;
    }

    /** Replaces text in a file of the data folder, as a producer publishing a change. */
    public static void edit(Path data, String file, String from, String to) throws IOException {
        Path path = data.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (!text.contains(from)) {
            throw new IllegalArgumentException(file + " has no " + from);
        }
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    public static ActivityController<CollectionActivity> launch() throws IOException {
        ViewerTestSupport.bindBilling(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CollectionActivity.class.getName());
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /** Lets the app run until the condition holds; fails after 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            step();
        }
    }

    /** Lets the app run for a while (real time, for its background work). */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * One frame: the clock moves on, what is due runs, and the current activity's window is drawn.
     * Robolectric draws nothing itself, and scrolling views move only while they are drawn.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null && !activity.isDestroyed()) {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (_frame == null || _frame.getWidth() != root.getWidth() || _frame.getHeight() != root.getHeight()) {
                    _frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                setDrawingTime(root, SystemClock.uptimeMillis());
                root.draw(new Canvas(_frame));
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /** Whether the view is shown and at least partly inside the window. */
    public static boolean isOnScreen(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Rect visible = new Rect();
        return view.getGlobalVisibleRect(visible) && !visible.isEmpty();
    }

    /** The card on screen whose title is the given one, or null. */
    public static ImageCardView card(Activity activity, String title) {
        for (View view : descendants(activity.getWindow().getDecorView())) {
            if (view instanceof ImageCardView && isOnScreen(view)) {
                TextView titleView = view.findViewById(R.id.card_textfield_1);
                if (titleView != null && title.equals(titleView.getText().toString())) {
                    return (ImageCardView) view;
                }
            }
        }
        return null;
    }

    /** The titles of the cards on screen, top to bottom, left to right. */
    public static List<String> cardTitles(Activity activity) {
        List<View> cards = new ArrayList<>();
        for (View view : descendants(activity.getWindow().getDecorView())) {
            if (view instanceof ImageCardView && isOnScreen(view)) {
                cards.add(view);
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

    /** The first view on screen whose text or content description is the given one, or null. */
    public static View viewWithText(Activity activity, String text) {
        for (View view : descendants(activity.getWindow().getDecorView())) {
            boolean matches = text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                    || (view instanceof TextView && text.contentEquals(((TextView) view).getText()));
            if (matches && isOnScreen(view)) {
                return view;
            }
        }
        return null;
    }

    public static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** A tap in the middle of the view, as a finger would make it. */
    public static void tap(View view) {
        int[] at = location(view);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drawn across the window from one point to another in a quarter of a second. */
    public static void drag(Activity activity, float fromX, float fromY, float toX, float toY) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        int moves = 10;
        for (int i = 1; i <= moves; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / moves, fromY + (toY - fromY) * i / moves, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Pulls the browse page on screen down until its refresh spinner shows. The spinner's layout
     * starts the refresh when its settling animation ends (View.onAnimationEnd); Robolectric runs
     * view animations on its own and never calls that, so it is called here once the animation
     * has ended, as a device's drawing would.
     */
    public static void pullToRefresh(Activity activity) throws ReflectiveOperationException {
        SwipeRefreshLayout refresh = null;
        for (View view : descendants(activity.getWindow().getDecorView())) {
            if (view instanceof SwipeRefreshLayout && isOnScreen(view)) {
                refresh = (SwipeRefreshLayout) view;
            }
        }
        int[] at = location(refresh);
        float x = at[0] + refresh.getWidth() / 2f;
        drag(activity, x, at[1] + 40, x, at[1] + 40 + 300);
        View spinner = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                spinner = refresh.getChildAt(i);
            }
        }
        Animation settling = spinner.getAnimation();
        if (!refresh.isRefreshing() || settling == null) {
            fail("The pull did not start a refresh");
        }
        waitUntil("the refresh spinner to settle", settling::hasEnded);
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        onAnimationEnd.invoke(spinner);
    }

    public static List<View> descendants(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }
}
