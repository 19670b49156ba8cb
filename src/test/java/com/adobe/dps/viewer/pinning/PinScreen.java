package com.adobe.dps.viewer.pinning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.pinning.PinNotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The pin button as a reader sees it (its state, its spoken progress), and the notifications it
 * leads to. Robolectric starts no service by itself: startService intents are handed to the pin
 * notification service here, one instance at a time, as the system would.
 */
final class PinScreen {
    private ServiceController<PinNotificationService> _service = null;
    private int _startId = 0;
    /** Every (current, max) progress the ongoing notification showed, in order. */
    final List<int[]> ongoingProgress = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity and waits for the demo's home browse page. */
    static Activity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(CollectionActivity.class, launch).setup().get();
        try {
            ViewerTestSupport.waitFor("the home browse page", () -> ViewerTestSupport.screenTexts(activity).contains("Welcome"));
        } catch (AssertionError e) {
            // The start seldom stalls; what the threads were doing tells where.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                System.out.println("Thread " + thread.getKey() + " " + thread.getKey().getState());
                for (StackTraceElement frame : thread.getValue()) {
                    System.out.println("    at " + frame);
                }
            }
            throw e;
        }
        return activity;
    }

    /** The pin button (its disc), once the HUD shows it. */
    static View pinButton(Activity activity) {
        ViewerTestSupport.waitFor("the pin button", () -> {
            View button = activity.findViewById(R.id.pin_circle_button);
            return button != null && button.isShown();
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

    /** Hands the startService intents sent so far to the pin notification service. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !PinNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (_service == null) {
                _service = Robolectric.buildService(PinNotificationService.class, intent).create();
            }
            _service.withIntent(intent).startCommand(0, ++_startId);
            Notification ongoing = notification(111);
            if (ongoing != null) {
                int[] progress = {ongoing.extras.getInt(Notification.EXTRA_PROGRESS), ongoing.extras.getInt(Notification.EXTRA_PROGRESS_MAX)};
                if (ongoingProgress.isEmpty() || !java.util.Arrays.equals(ongoingProgress.get(ongoingProgress.size() - 1), progress)) {
                    ongoingProgress.add(progress);
                }
            }
            if (shadowOf(_service.get()).isStoppedBySelf()) {
                _service.destroy();
                _service = null;
            }
        }
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The texts of the notifications shown now. */
    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}
