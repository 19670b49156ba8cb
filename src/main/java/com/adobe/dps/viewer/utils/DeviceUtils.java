/*
 * Answers questions about the device and app: device names, display density and size, memory, user
 * profile, system bar sizes and app identity. It also applies screen-orientation locks to
 * activities. The orientation entry point is setOrientation. It checks the launching intent's
 * extra first, then the preflight preference, then the tablet or phone app setting, and ends in
 * setRequestedOrientation, which posts the lock to the UI thread. The navigation-bar helpers build
 * on each other: the display-size check hasSoftNavigationBar feeds isImmersiveModeEnabled, which
 * feeds hasSoftNavigationBarInActivity, and that one gates the bar height, width, position and
 * docking answers.
 */
package com.adobe.dps.viewer.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.SupportedOrientations;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {

    /**
     * Scale factors returned by getImageSizePercent: full size, 70% and 50%.
     */
    public static  float IMAGE_FULL_SIZE = 1F;
    public static  float IMAGE_70_SIZE = 0.7F;
    public static  float IMAGE_50_SIZE = 0.5F;

    @Inject Resources _resources;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;

    /**
     * Process-wide cache for hasSoftNavigationBar. It stays null until the first call, and every
     * later call reuses that first answer.
     */
    private static Boolean _hasSoftNavigationBar = null;

    @Inject
    public DeviceUtils() {
    }

    /**
     * Returns the name of the device in a way with which most humans are familiar.
     */
    public String getDeviceName() {
        // Both parts are lowercased with Locale.US so the prefix check ignores case. For example,
        // maker "abc" with model "abc x1" gives "abc x1", and with model "x1" it gives "abc x1" by
        // joining the two.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
    /**
     * Like getDeviceName, but it keeps the original case, capitalizes only the first letter, and
     * falls back to whichever part is non-empty. For example, maker "abc" with an empty model
     * returns "Abc".
     */
    public String getDeviceReadableName(){
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();

        if (model.isEmpty()){
            return manufacturer;
        } else if (manufacturer.isEmpty()){
            return model;
        } else if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Maps null to "" and uppercases only the first character, leaving the rest untouched. For
     * example, "xYz" becomes "XYz".
     */
    private String getCapitalizedString(String s){
        if (s == null){
            return "";
        }
        if (s.isEmpty()){
            return s;
        }

        char first = s.charAt(0);
        return Character.toUpperCase(first) + s.substring(1);
    }

     /**
      * The logical density scale from the application context's display metrics, for example 2.0
      * on a 320 dpi screen.
      */
     public float getDeviceDensity() {
         Resources resources = MainApplication.getAppContext().getResources();
         DisplayMetrics metrics = resources.getDisplayMetrics();
         return metrics.density;
    }

     /**
      * Returns 1.0 unless the EnableImageSizeOptimization setting is exactly true. A null or false
      * setting counts as off.
      */
     public float getImageSizePercent() {
         Boolean value = this._settingsService.getBoolean("EnableImageSizeOptimization");
         if(Boolean.TRUE.equals(value)){
             Resources resources = MainApplication.getAppContext().getResources();
             DisplayMetrics metrics = resources.getDisplayMetrics();

             float densityDpi = metrics.densityDpi;

             // Buckets by densityDpi. For example, 240 returns 1.0, 320 returns 0.7 (over 280 but
             // at most 360), and 480 returns 0.5.
             if(densityDpi<=280){
                 return IMAGE_FULL_SIZE;
             }else if(densityDpi<=360){
                 return IMAGE_70_SIZE;
             }else {
                 return IMAGE_50_SIZE;
             }
         }else {
             return IMAGE_FULL_SIZE;
         }
    }

    public Orientation getCurrentOrientation() {
        Orientation currentOrientation;
        Dimension usableScreenDimensions = getUsableScreenDimensions();
        // Derived from the usable display size, so a square display (equal width and height)
        // counts as PORTRAIT.
        if (usableScreenDimensions.width > usableScreenDimensions.height) {
            currentOrientation = Orientation.LANDSCAPE;
        } else {
            currentOrientation = Orientation.PORTRAIT;
        }
        return currentOrientation;
    }

    /**
     * Returns true if we need to recreate the activity.
     */
    public boolean setRequestedOrientation(final Activity activity, SupportedOrientations orientation) {
        final int requestedOrientation;
        Orientation currentOrientation = getCurrentOrientation();

        switch (orientation) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                // SupportedOrientations values other than the three handled ones end here with an
                // exception, before anything is posted to the activity.
                throw new IllegalArgumentException("Unable to set device orientation to "+orientation);
        }
        // The lock is applied later on the UI thread. The weak reference lets the pending task run
        // without keeping a destroyed activity alive, and if the activity is gone by then, the
        // task does nothing.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(requestedOrientation);
                }
            }
        });

        boolean shouldRecreate = false;
        // Recreation is needed only when the lock forces the opposite of the current orientation.
        // For example, a landscape lock on a portrait screen returns true, while BOTH always
        // returns false.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT) {
            shouldRecreate = true;
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE) {
            shouldRecreate = true;
        }

        DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s", shouldRecreate, currentOrientation, getStringFromActivityInfoScreenOrientation(requestedOrientation));
        return shouldRecreate;
    }


    /**
     * Last step of the orientation chain. It reads the tablet or phone key, and any value other
     * than landscape or portrait (case-insensitive), including null, permits both orientations.
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String initialOrientation = null;
        if (MainApplication.isTablet()) {
            initialOrientation = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            initialOrientation = _settingsService.getString("ScreenOrientation/Phone");
        }
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(initialOrientation)) {
            return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
        } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(initialOrientation)) {
            return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
        } else {
            return setRequestedOrientation(activity, SupportedOrientations.BOTH);
        }
    }

    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        if(MainApplication.isPreflight()) {
            // Used only in preflight mode. An unrecognized or missing preference falls through to
            // the app settings rather than permitting both orientations.
            String initialOrientation = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(initialOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(initialOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
            // else fall through to setOrientationFromAppSettings(activity)
        }

        return setOrientationFromAppSettings(activity);
    }


    public boolean setOrientation(Activity activity) {
        Bundle extras = activity.getIntent().getExtras();
        // An initialOrientation intent extra overrides every other source, but only when it is
        // landscape or portrait. Any other value continues down the chain.
        if (null != extras && extras.containsKey("initialOrientation")) {
            String initialOrientation = (String) extras.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(initialOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(initialOrientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            } // else we fall through to setOrientationFromPreflightOrientationThenAppSettings(activity)
        }

        return setOrientationFromPreflightOrientationThenAppSettings(activity);
    }

    /**
     * The marketing version of the application.
     */
    public String getMarketingVersion() {
        String result ="";
        try {
            // Returns the versionName from the package manager. It stays "" if the package lookup
            // fails.
            PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return result;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getApplicationLabel() {
        String result ="";
        try {
            PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            // Looks up this app's own package, so the label comes from the installed application
            // info. It stays "" when the lookup throws.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            result = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }

        return result;
    }

    public String getClientVersion() {
        // Format is "<viewer version> (<git hash>)".
        return MainApplication.getViewerVersion() + " ("+MainApplication.getGitHash()+")";
    }

    public Dimension getUsableScreenDimensions() {
        // With a null context, the application context's window manager is used.
        return getUsableScreenDimensions(null);
    }

    public Dimension getUsableScreenDimensions(Context context) {
        WindowManager wm = context != null ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Display.getMetrics reports the size available to the app, excluding system decorations
        // such as a soft navigation bar. hasSoftNavigationBar relies on this to compare against
        // getRealMetrics.
        display.getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new Dimension(width, height);
    }

    public int getMaxMemory() {
        // Heap limit in megabytes, clamped to the range from 0 to the large memory class. For
        // example, a 268435456-byte max heap gives 256, and with a large class of 512 the result
        // stays 256.
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        memoryClass = Math.max(0, Math.min(((ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass(), memoryClass));
        return memoryClass;
    }

    public int getCurrentMemoryUsage() {
      // Bytes currently held by the heap (total minus free), cast to int.
      return (int) (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
    }
    
    @TargetApi(17)
    public boolean isPrimaryUser() {
        boolean _isPrimaryUser = true;

        // Before API 17 every user is reported as primary. From API 17 on, only a serial number of
        // 0 keeps the result true.
        if(Build.VERSION.SDK_INT >= 17) {
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                UserHandle thisUserHandle = Process.myUserHandle();
                long userId = userManager.getSerialNumberForUser(thisUserHandle);
                if (userId != 0) {
                    _isPrimaryUser = false;
                }
            }
        }

        return _isPrimaryUser;
    }

    public String getEnv(String name) {
        return System.getenv(name);
    }

    @SuppressLint("NewApi")
    private static boolean hasSoftNavigationBar(Context context) {
        // Computed once from whichever context arrives first. Before API 19 the answer is fixed at
        // false.
        if (_hasSoftNavigationBar == null) {
            if (Build.VERSION.SDK_INT < 19) {
                _hasSoftNavigationBar = false;
            } else {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display d = windowManager.getDefaultDisplay(); DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;

                // the real display is larger than the usable one when a soft navigation bar takes space
                _hasSoftNavigationBar = (realWidth > displayWidth) || (realHeight > displayHeight);
            }
        }
        return _hasSoftNavigationBar;
    }

    public boolean isImmersiveModeEnabled(Activity activity) {
        boolean result = hasSoftNavigationBar(activity.getApplicationContext());
        // From API 24 on, being in multi-window mode turns the answer to false even when the
        // display has a soft bar.
        if (result && Build.VERSION.SDK_INT >= 24) {
            result = !activity.isInMultiWindowMode();
        }
        return result;
    }

    public boolean hasSoftNavigationBarInActivity(Activity activity) {
        // Below API 24, an active TalkBack also makes this false.
        return isImmersiveModeEnabled(activity) && (Build.VERSION.SDK_INT >= 24 || !isTalkbackEnabled());
    }

    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        // When no soft bar is counted in this activity, the height is 0.
        int navigationBarHeight = hasSoftNavigationBarInActivity(activity) ? getResourceDimension("navigation_bar_height") : 0;
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", navigationBarHeight);
        return navigationBarHeight;
    }
    public enum NavBarPosition {
        LEFT,
        RIGHT,
        BOTTOM
    }
    public NavBarPosition getSoftNavigationBarPosition(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        WindowManager windowManager = activity.getWindowManager();
        Display d = windowManager.getDefaultDisplay();
        int rotation = d.getRotation();

        // The bar is placed at a side only in landscape on screens narrower than 600dp at their
        // smallest width. Everything else reports BOTTOM. LEFT is further limited to a docked bar
        // at 270-degree rotation.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600) {
            if (softNavigationBarStaysDocked(activity) && rotation == Surface.ROTATION_270) {
                return NavBarPosition.LEFT;
            } else {
                return NavBarPosition.RIGHT;
            }
        }

        return NavBarPosition.BOTTOM;
    }

    public boolean softNavigationBarStaysDocked(Activity activity) {
        // API 24 and below always return false, so LEFT placement is possible only on API 25 and
        // later.
        if (Build.VERSION.SDK_INT <= 24) return false;
        if (!hasSoftNavigationBarInActivity(activity)) return false;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        Configuration config = activity.getResources().getConfiguration();
        // A square display (equal width and height pixels) or a smallest width of 600dp or more is
        // not treated as docked.
        return displayMetrics.widthPixels != displayMetrics.heightPixels && config.smallestScreenWidthDp < 600;
    }

    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        // 0 when no soft bar is counted. Otherwise it is the framework's navigation_bar_width
        // dimension.
        if (!hasSoftNavigationBarInActivity(activity)) return 0;
        else return getResourceDimension("navigation_bar_width");
    }

    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    private int getResourceDimension(String resourceName) {
        int result = 0;
        Resources resources = MainApplication.getAppContext().getResources();

        // Resolves a dimension from the android framework package by name. getIdentifier returns 0
        // for an unknown name, which leaves the result at 0.
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarHeight(Activity activity){
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = activity.getTheme().obtainStyledAttributes(abSzAttr);
        // Reads the first (only) requested attribute, defaulting to 0 when the theme does not
        // define it. The TypedArray is recycled after use, as the platform requires.
        int result = (int) a.getDimension(0, 0);
        a.recycle();

        return result;
    }

    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public boolean isTalkbackEnabled() {
        // True only when accessibility is on and touch exploration is active.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }

    private String getStringFromActivityInfoScreenOrientation(int requestedOrientation) {
        // A label used only in the orientation log line. Every landscape or portrait variant
        // collapses to one word, and any other constant yields "Other".
        switch (requestedOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "Unspecified";
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return "Landscape";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return "Portrait";
            default:
                return "Other";
        }
    }
}
