package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A reader of the demo publication for the content tests: starts the launcher activity, opens
 * cards, touches the screen with the fingers' timing and lets the app's clock run.
 */
final class Reader {
    final ActivityController<CollectionActivity> controller;
    final Activity activity;
    private final Set<WebView> _finishedWebViews = new HashSet<>();

    private Reader(ActivityController<CollectionActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The launcher activity, once it shows the browse page's cards. */
    static Reader start() throws Exception {
        ViewerTestSupport.bindBilling(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CollectionActivity.class.getName());
        Reader reader = new Reader(Robolectric.buildActivity(CollectionActivity.class, launch).setup());
        reader.waitForView("the browse page", "Welcome");
        return reader;
    }

    /** Taps the card whose description starts with the title and lets the article settle. */
    Reader openCard(String title) {
        waitForView("the card " + title, title).performClick();
        settle(3000);
        return this;
    }

    /**
     * Opens an article of the More Stories collection: its card on the home page opens the
     * collection's first article, and the reader swipes on to the one whose first page is titled.
     */
    Reader openMoreStoriesArticle(String title) {
        openCard("Inside the Collection");
        for (int i = 0; i < 4 && onScreen(view(title + ", page 1")) == null; i++) {
            swipe(280, 200, 40, 200);
        }
        settle(2000);
        assertNotNull("the article " + title, onScreen(view(title + ", page 1")));
        return this;
    }

    /** The view if it lies on the screen (its left edge at the screen's left), else null. */
    View onScreen(View view) {
        if (view == null) {
            return null;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] == 0 ? view : null;
    }

    /**
     * Runs the app's clock for some time, frame by frame: each frame runs what is due on the main
     * thread and draws the window, as the display does (scroll animations advance as they draw),
     * and gives the app's background threads time to work.
     */
    void settle(long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final long FRAME_MS = 20;
    private Bitmap _frame;

    /** Draws the window once, as the display does for each frame. */
    void frame() {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        if (_frame == null || _frame.getWidth() != root.getWidth() || _frame.getHeight() != root.getHeight()) {
            _frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(_frame));
    }

    /** Lets the app run frame by frame until the condition holds; fails after 20 seconds. */
    void waitUntil(String what, BooleanSupplier condition) {
        ViewerTestSupport.waitFor(what, () -> {
            settle(FRAME_MS);
            return condition.getAsBoolean();
        });
    }

    /** Waits for a shown view whose content description starts with the text. */
    View waitForView(String what, String description) {
        View[] found = {null};
        waitUntil(what, () -> (found[0] = view(description)) != null);
        return found[0];
    }

    /** The first shown view whose content description starts with the text, or null. */
    View view(String description) {
        return first(activity.getWindow().getDecorView(), v -> v.isShown() && v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(description));
    }

    /** The first view of the class in the window (shown or not), or null. */
    <T extends View> T view(Class<T> type) {
        return type.cast(first(activity.getWindow().getDecorView(), type::isInstance));
    }

    <T extends View> List<T> views(Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type::isInstance, all);
        List<T> typed = new ArrayList<>();
        for (View v : all) {
            typed.add(type.cast(v));
        }
        return typed;
    }

    private static View first(View root, Predicate<View> test) {
        List<View> all = new ArrayList<>();
        collect(root, test, all);
        return all.isEmpty() ? null : all.get(0);
    }

    private static void collect(View v, Predicate<View> test, List<View> out) {
        if (test.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), test, out);
            }
        }
    }

    /**
     * The web engine's part: each web view that was asked to load a page reports that page as
     * finished, as the engine does once it has loaded it (the host's web view loads nothing).
     */
    void finishWebPages() {
        for (WebView webView : views(WebView.class)) {
            ShadowWebView shadow = shadowOf(webView);
            if (shadow.getLastLoadedUrl() != null && _finishedWebViews.add(webView)) {
                assertNotNull(shadow.getWebViewClient());
                shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
            }
        }
        settle(500);
    }

    /**
     * The display's part for video: a TextureView gets its surface once the hardware renderer
     * draws it (the host draws in software, so it never does). Each waiting TextureView in the
     * window gets a surface texture, once.
     */
    static void makeSurfacesAvailable(Activity activity) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextureView.class::isInstance, all);
        for (View view : all) {
            TextureView textureView = (TextureView) view;
            if (!textureView.isAvailable() && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    /**
     * The system's part for a broadcast: each receiver the manifest declares for the intent is
     * made anew and gets it on the main thread, as the system delivers it.
     */
    static int deliverBroadcast(Intent intent) throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
        return receivers.size();
    }

    /** The center of a view on the screen. */
    static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    void tap(View view) {
        float[] c = center(view);
        tap(c[0], c[1]);
    }

    /** A finger down and up at one point; then the double-tap timeout passes. */
    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
        settle(500);
    }

    /** Two quick taps at one point. */
    void doubleTap(View view) {
        float[] c = center(view);
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        touch(t, t + 40, MotionEvent.ACTION_UP, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        touch(t + 100, t + 140, MotionEvent.ACTION_UP, c[0], c[1]);
        settle(500);
    }

    /** The color the screen shows at the center of a view (the window drawn anew). */
    int colorAt(View view) {
        frame();
        float[] c = center(view);
        return _frame.getPixel((int) c[0], (int) c[1]);
    }

    /** A quick drag from one point to another, as a fling. */
    void swipe(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(t, t + 60, MotionEvent.ACTION_UP, x1, y1);
        settle(1000);
    }

    /** A slow drag that comes to rest before the finger lifts, so it ends without a fling. */
    void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(t, t + 50 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(t, t + 800, MotionEvent.ACTION_MOVE, x1, y1);
        touch(t, t + 800, MotionEvent.ACTION_UP, x1, y1);
        settle(1000);
    }

    private void touch(long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
