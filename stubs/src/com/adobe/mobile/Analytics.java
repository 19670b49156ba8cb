/*
 * Stand-in for com.adobe.mobile.Analytics of the analytics SDK (the library itself can't be had):
 * tracks states and actions with their context data, reads the tracking identifier and takes the
 * install referrer. What was sent can be read back with getTrackedHits (for tests).
 */
package com.adobe.mobile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {

    /**
     * One tracked call: its type ("state", "action", "lifecycle", "media", "acquisition"), its name
     * and a copy of its context data.
     */
    public static final class Hit {
        public final String type;
        public final String name;
        public final Map<String, Object> data;
        public final long timestamp;

        Hit(String type, String name, Map<String, Object> data, long timestamp) {
            this.type = type;
            this.name = name;
            this.data = data != null ? Collections.unmodifiableMap(new LinkedHashMap<>(data))
                    : Collections.<String, Object>emptyMap();
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return type + " \"" + name + "\" " + data;
        }
    }

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        MobileState.record("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        MobileState.record("action", action, contextData);
    }

    /**
     * The analytics visitor id of this install: made once and kept, null until Config.setContext.
     */
    public static String getTrackingIdentifier() {
        return MobileState.getTrackingIdentifier();
    }

    /**
     * Takes the Play install referrer (a query string such as "utm_source=x&utm_medium=y", possibly
     * URL-encoded once more) and tracks its parameters as the install's acquisition data.
     */
    public static void processGooglePlayInstallReferrerUrl(String referrerUrl) {
        if (referrerUrl == null || referrerUrl.isEmpty()) {
            return;
        }
        String referrer = referrerUrl;
        if (!referrer.contains("=") && referrer.contains("%3D")) {
            referrer = decode(referrer);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (String parameter : referrer.split("&")) {
            int equals = parameter.indexOf('=');
            if (equals > 0) {
                data.put(decode(parameter.substring(0, equals)), decode(parameter.substring(equals + 1)));
            }
        }
        MobileState.record("acquisition", "Referrer", data);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * The hits sent so far, oldest first (for tests: held and dropped hits are not in it).
     */
    public static List<Hit> getTrackedHits() {
        return MobileState.getSentHits();
    }
}
