package com.adobe.dps.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.firebase.FirebaseApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * What the tests and the start share: the stand-in server with the demo publication on the port the
 * app's settings name, the Play Store's billing service bound as the device would bind it, waiting
 * for the app's background work, and reading the screen.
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

    /** Binds the billing stand-in for the billing intent, as the Play Store would be. */
    public static InAppBillingServiceStandIn bindBilling(Application app) throws IOException {
        InAppBillingServiceStandIn billing = new InAppBillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
                billing);
        return billing;
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(thread.getKey() + " " + thread.getKey().getState());
                    for (StackTraceElement frame : thread.getValue()) {
                        System.err.println("    at " + frame);
                    }
                }
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts and content descriptions of the activity's window, in view order. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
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
    public static void resetProcess() throws ReflectiveOperationException {
        ((AtomicInteger) getStatic(com.adobe.dps.viewer.persistence.ApplicationOpenHelper.class, "_instanceCount")).set(0);
        // A new process restores the store's purchases once, when its first collection shows.
        ((java.util.concurrent.atomic.AtomicBoolean) getStatic(com.adobe.dps.viewer.collectionview.controller.CollectionViewController.class, "_needsRestorePurchases")).set(true);
        if (Looper.getMainLooper() == null) {
            return; // before the sandbox's first app, the app's classes hold nothing yet
        }
        // The previous app's background work would otherwise run on into the next app, writing
        // through the shared DAOs into its database: give it up to five seconds to end.
        if (MainApplication.getApplication() != null) {
            Field pool = com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor.class.getDeclaredField("_instance");
            pool.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(
                    MainApplication.getApplication().getApplicationGraph().get(com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor.class));
            long end = System.currentTimeMillis() + 5000;
            while (executor.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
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
