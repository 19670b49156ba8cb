/*
 * Stand-in for com.adobe.mobile.Config of the analytics SDK (the library itself can't be had): the
 * context, privacy status, push identifier, identifiers and lifecycle collection (see MobileState).
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

public final class Config {
    private Config() {
    }

    public static void setContext(Context context) {
        MobileState.setContext(context);
    }

    /** The icon the SDK would use for its own notifications. */
    public static void setSmallIconResourceId(int resourceId) {
        MobileState.setSmallIconResourceId(resourceId);
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        return MobileState.getPrivacyStatus();
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        MobileState.setPrivacyStatus(status);
    }

    /** When on, each hit is logged with what became of it. */
    public static void setDebugLogging(Boolean debugLogging) {
        MobileState.setDebugLogging(debugLogging != null && debugLogging);
    }

    /** The push token the SDK reports with the visitor; null clears it. */
    public static void setPushIdentifier(String registrationId) {
        MobileState.setPushIdentifier(registrationId);
    }

    /** The push identifier last set (for tests). */
    public static String getPushIdentifier() {
        return MobileState.getPushIdentifier();
    }

    /** The user identifier of this install: made once and kept, null until setContext. */
    public static String getUserIdentifier() {
        return MobileState.getUserIdentifier();
    }

    public static void collectLifecycleData(Activity activity) {
        MobileState.collectLifecycleData(activity);
    }

    public static void pauseCollectingLifecycleData() {
        MobileState.pauseCollectingLifecycleData();
    }
}
