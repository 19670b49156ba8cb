package com.adobe.dps.viewer.pinning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.pinning.PinNotificationService;
import com.adobe.dps.viewer.model.Article;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The pin button as a reader sees it (its state, its spoken progress), its dialog, the
 * notifications it leads to and the articles it puts on the device. Robolectric starts no service
 * by itself: the pin notification service gets its startService intents here, as the system would.
 */
final class PinScreen {
    private ServiceController<PinNotificationService> _service = null;

    /**
     * The pin button (its disc), once the HUD shows it over the home page's cards: a reader pins
     * what is shown, and a collection whose first page has not come yet has nothing to pin.
     */
    static View pinButton(Activity activity) {
        ViewerTestSupport.waitFor("the pin button over the home page", () -> {
            View button = activity.findViewById(R.id.pin_circle_button);
            return button != null && button.isShown() && ViewerTestSupport.screenTexts(activity).contains("Welcome");
        });
        return activity.findViewById(R.id.pin_circle_button);
    }

    /** The pin view's state: "unpinned", "pin in progress", "pinned" or "error pinning". */
    static String pinState(Activity activity) {
        return String.valueOf(((View) pinButton(activity).getParent()).getContentDescription());
    }

    /** What the button says to a screen reader, e.g. "40 percent downloaded". */
    static String spoken(View button) {
        AccessibilityNodeInfo info = button.createAccessibilityNodeInfo();
        return String.valueOf(info.getText());
    }

    /** Waits for the condition while running the started services. */
    void waitFor(String what, BooleanSupplier condition) {
        ViewerTestSupport.waitFor(what, () -> {
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits until the pin view shows the state and the notifications shown are these (the pin's
     * notices follow its state a moment later).
     */
    void waitForPin(Activity activity, String state, String... notices) {
        waitFor("the pin to be " + state + " with the notices " + List.of(notices),
                () -> state.equals(pinState(activity)) && notificationTexts().equals(List.of(notices)));
    }

    /** Hands the startService intents sent so far to the pin notification service. */
    void runStartedServices() {
        _service = ViewerTestSupport.runStartedServices(PinNotificationService.class, _service);
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The texts of the notifications shown now. */
    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Waits for the pin dialog and returns its message. */
    static String dialogMessage() {
        ViewerTestSupport.waitFor("the pin dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the pin dialog's positive button. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The folder of the article's downloaded content, or null. */
    static File root(String name) {
        List<File> roots = roots(name);
        return roots.isEmpty() ? null : roots.get(0);
    }

    /** Whether the article's downloaded content (its manifest) is on the device. */
    static boolean onDevice(String name) {
        return roots(name).stream().anyMatch(root -> new File(root, "manifest.xml").exists());
    }

    private static List<File> roots(String name) {
        List<File> roots = new ArrayList<>();
        try {
            synchronized (Article.DATABASE_LOCK) {
                for (Article article : Article.getDao().queryForAll()) {
                    if (name.equals(article.getName()) && article.getRoot() != null) {
                        roots.add(article.getRoot());
                    }
                }
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        return roots;
    }
}
