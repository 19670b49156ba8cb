package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;

import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A reader of the demo publication's articles for the content tests: opens cards, finds the
 * pages and overlays by their descriptions, touches them with the fingers' timing and lets the
 * display run (see ViewerTestSupport), and plays the web engine's and the display's part.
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
    static Reader start() {
        return new Reader(ViewerTestSupport.launch());
    }

    /** Taps the card with the title and lets the article settle. */
    Reader openCard(String title) {
        ViewerTestSupport.click(activity, title);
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

    /** Lets the display run for that long on the app's clock (ViewerTestSupport.frames). */
    void settle(long ms) {
        ViewerTestSupport.frames(activity, ms);
    }

    /** Lets the display run until the condition holds. */
    void waitUntil(String what, BooleanSupplier condition) {
        ViewerTestSupport.waitForFrames(activity, what, condition);
    }

    /** Waits for a shown view whose content description starts with the text. */
    View waitForView(String what, String description) {
        View[] found = {null};
        waitUntil(what, () -> (found[0] = view(description)) != null);
        return found[0];
    }

    /** The first shown view whose content description starts with the text, or null. */
    View view(String description) {
        return ViewerTestSupport.shown(activity.getWindow().getDecorView(), View.class).stream()
                .filter(v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith(description))
                .findFirst().orElse(null);
    }

    /** The first view of the class in the window (shown or not), or null. */
    <T extends View> T view(Class<T> type) {
        List<T> views = views(type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The views of the class in the window, shown or not. */
    <T extends View> List<T> views(Class<T> type) {
        return ViewerTestSupport.views(activity.getWindow().getDecorView(), type);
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
        for (TextureView textureView : ViewerTestSupport.views(activity.getWindow().getDecorView(), TextureView.class)) {
            if (!textureView.isAvailable() && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    /** The center of a view on the screen. */
    static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A finger's tap in the middle of the view; then the double-tap timeout passes. */
    void tap(View view) {
        ViewerTestSupport.tap(activity, view);
    }

    void tap(float x, float y) {
        ViewerTestSupport.tap(activity, x, y);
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
        float[] c = center(view);
        return ViewerTestSupport.draw(activity).getPixel((int) c[0], (int) c[1]);
    }

    /** A quick drag from one point to another, as a fling; then the display runs a second. */
    void swipe(float x0, float y0, float x1, float y1) {
        ViewerTestSupport.swipe(activity, x0, y0, x1, y1);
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
        ViewerTestSupport.touch(activity, downTime, time, action, x, y);
    }
}
