package com.adobe.dps.viewer.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeToast;
import com.adobe.dps.viewer.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * A facade for Android's logging.
 *
 */
public final class DpsLog {

    private DpsLog() {
        // Private constructor for utility class.
    }

    /**
     * Returns the human-readable name of the given {@link Entity}. Use this method to generate the name for logging
     * entities.
     *
     * @param entity
     *            The entity for which a name is returned; must not be {@code null}.
     * @return The human-readable name of the entity. The entity name is returned [in order of availability] from:
     *         <ol>
     *         <li>the entity name
     *         <li>the entity id
     *         </ol>
     */
    public static String getName(Entity<?> entity) {
        // A null entity throws NullPointerException. The entity id is returned even when it is
        // null.
        if (null != entity.getName()) {
            return entity.getName();
        } else {
            return entity.getEntityId();
        }
    }

    // Debug and verbose output is not written to the log.
    public static void d(DpsLogCategory category, String message, Object... args) {
        // Debug and verbose calls never write anything, but a null category still throws
        // NullPointerException here.
        category.isEnabled();
    }

    public static void d(DpsLogCategory category, Throwable tr) {
        category.isEnabled();
    }

    public static void d(DpsLogCategory category, Throwable tr, String message, Object... args) {
        category.isEnabled();
    }

    public static void v(DpsLogCategory category, String message, Object... args) {
        category.isEnabled();
    }

    public static void i(DpsLogCategory category, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }

        message = createFormattedString(message, args);
        Log.i(category.getTag(), message);
    }

    public static void e(DpsLogCategory category, Throwable tr, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }
        // Android's Log prints no stack trace when an UnknownHostException appears anywhere in the
        // cause chain. The wrapper reports no cause and prints the enclosed trace, so the trace
        // still appears.
        if (tr instanceof UnknownHostException) {
            Log.e(category.getTag(), createFormattedString(message, args),
                    new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.e(category.getTag(), createFormattedString(message, args), tr);
        }
    }

    public static void e(DpsLogCategory category, Throwable tr) {
        if (!category.isEnabled()) {
            return;
        }
        if (tr instanceof UnknownHostException) {
            // Only a throwable is given, so the message is the empty string.
            Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.e(category.getTag(), "", tr);
        }
    }

    public static void e(DpsLogCategory category, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }

        message = createFormattedString(message, args);
        Log.e(category.getTag(), message);
    }

    public static void w(DpsLogCategory category, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }
        message = createFormattedString(message, args);
        Log.w(category.getTag(), message);
    }

    public static void w(DpsLogCategory category, Throwable tr) {
        if (!category.isEnabled()) {
            return;
        }
        if (tr instanceof UnknownHostException) {
            Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.w(category.getTag(), tr);
        }
    }

    public static void w(DpsLogCategory category, Throwable tr, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }
        if (tr instanceof UnknownHostException) {
            Log.w(category.getTag(), createFormattedString(message, args),
                    new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.w(category.getTag(), createFormattedString(message, args), tr);
        }
    }

    public static void wtf(DpsLogCategory category, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }

        message = createFormattedString(message, args);
        Log.wtf(category.getTag(), message);
    }

    public static void wtf(DpsLogCategory category, Throwable tr) {
        if (!category.isEnabled()) {
            return;
        }
        if (tr instanceof UnknownHostException) {
            Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.wtf(category.getTag(), tr);
        }
    }

    public static void wtf(DpsLogCategory category, Throwable tr, String message, Object... args) {
        if (!category.isEnabled()) {
            return;
        }
        if (tr instanceof UnknownHostException) {
            Log.wtf(category.getTag(), createFormattedString(message, args),
                    new DpsUnknownHostException((UnknownHostException) tr));
        } else {
            Log.wtf(category.getTag(), createFormattedString(message, args), tr);
        }
    }

    /**
     * Shows a toast and logs a message to a given category. Note that it logs to WARNING level and not to INFO.
     *
     * @param category
     *            - log category
     * @param chromeCustomization
     *            - chrome customization
     * @param message
     *            - message
     * @param args
     *            - varargs for string
     */
    public static void toast(DpsLogCategory category, ChromeCustomization chromeCustomization,
            String message, Object... args) {
        // Unlike the other methods, a null category is accepted here and simply skips logging.
        if (category == null || !category.isEnabled()) {
            return;
        }
        String fullMessage = null;
        if (message != null) {
            fullMessage = createFormattedString(message, args);
        }
        // The log line and the toast are shown only when a message was given.
        if (fullMessage != null) {
            Log.w(category.getTag(), fullMessage);
            ChromeToast.show(MainApplication.getAppContext(), fullMessage, Toast.LENGTH_LONG,
                    chromeCustomization);
        }
    }

    /**
     * Formats the message with the given arguments; on a formatting error the error's text is returned instead.
     *
     * @param message
     *            - message for the string
     * @param args
     *            - arguments for the string
     * @return formatted string
     */
    private static String createFormattedString(String message, Object... args) {
        String formattedMessage;
        try {
            // Locale.US keeps number formatting independent of the device locale, e.g. 1.5 rather
            // than 1,5. A null message or a format/argument mismatch throws, and that exception's
            // text is logged instead, so formatting never makes a log call fail.
            formattedMessage = String.format(Locale.US, message, args);
        } catch (Exception e) {
            formattedMessage = e.toString();
        }
        return formattedMessage;
    }

}
