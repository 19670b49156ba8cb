/*
 * Part of the stand-in for the analytics SDK com.adobe.mobile (the library itself can't be had): the
 * state the SDK keeps for the app (context, privacy status, push identifier, lifecycle) and the hits
 * it has tracked. The identifiers, the privacy status and the launch count are kept in the app's
 * SharedPreferences ("ADBMobileStandIn"), so they are made once per install.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracked hits go only into in-memory lists here, the sent list for opt-in and the held list for
 * unknown status, whereas the real SDK sends its hits over the network to the analytics server;
 * nothing in this stub leaves the device.
 */
final class MobileState {
    static final String LOG_TAG = "ADBMobile";

    private static final String PREFS_NAME = "ADBMobileStandIn";
    private static final String KEY_PRIVACY_STATUS = "privacyStatus";
    private static final String KEY_TRACKING_ID = "trackingIdentifier";
    private static final String KEY_USER_ID = "userIdentifier";
    private static final String KEY_MARKETING_CLOUD_ID = "marketingCloudId";
    private static final String KEY_LAUNCHES = "launches";

    /** A resume within this time of the last pause continues the session instead of starting one. */
    private static final long LIFECYCLE_TIMEOUT_MILLIS = 300 * 1000L;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Context _context = null;
    private static SharedPreferences _prefs = null;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
    private static boolean _privacyStatusSetWithoutContext = false;
    private static String _pushIdentifier = null;
    private static int _smallIconResourceId = 0;
    private static boolean _debugLogging = false;

    private static final List<Analytics.Hit> _sentHits = new ArrayList<>();
    private static final List<Analytics.Hit> _heldHits = new ArrayList<>();

    private static boolean _lifecycleRunning = false;
    private static long _sessionStart = -1;
    private static long _pausedAt = -1;
    private static String _lastPushMessageId = null;

    private MobileState() {
    }

    static void setContext(Context context) {
        if (context == null) {
            Log.w(LOG_TAG, "setContext: null context ignored");
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean otherApp;
        synchronized (LOCK) {
            if (appContext == _context) {
                return;
            }
            // Another application instance (a new process) starts from its stored state only.
            otherApp = _context != null;
            _context = appContext;
            _prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (otherApp) {
                _pushIdentifier = null;
                _sentHits.clear();
                _heldHits.clear();
                _lifecycleRunning = false;
                _sessionStart = -1;
                _pausedAt = -1;
                _lastPushMessageId = null;
                _privacyStatusSetWithoutContext = false;
            }
            if (_privacyStatusSetWithoutContext) {
                _prefs.edit().putString(KEY_PRIVACY_STATUS, _privacyStatus.name()).apply();
                _privacyStatusSetWithoutContext = false;
            } else {
                String stored = _prefs.getString(KEY_PRIVACY_STATUS, null);
                _privacyStatus = stored != null ? MobilePrivacyStatus.valueOf(stored)
                        : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
            }
        }
        if (otherApp) {
            Media.closeAll();
        }
    }

    static MobilePrivacyStatus getPrivacyStatus() {
        synchronized (LOCK) {
            return _privacyStatus;
        }
    }

    static void setPrivacyStatus(MobilePrivacyStatus status) {
        if (status == null) {
            return;
        }
        synchronized (LOCK) {
            _privacyStatus = status;
            if (_prefs != null) {
                _prefs.edit().putString(KEY_PRIVACY_STATUS, status.name()).apply();
            } else {
                _privacyStatusSetWithoutContext = true;
            }
            if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) {
                _sentHits.addAll(_heldHits);
                _heldHits.clear();
            } else if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                _heldHits.clear();
            }
        }
    }

    static void setPushIdentifier(String pushIdentifier) {
        synchronized (LOCK) {
            _pushIdentifier = pushIdentifier;
        }
    }

    static String getPushIdentifier() {
        synchronized (LOCK) {
            return _pushIdentifier;
        }
    }

    static void setSmallIconResourceId(int resourceId) {
        synchronized (LOCK) {
            // The real SDK uses this icon for its local notifications; this stub stores the id and
            // never reads it again.
            _smallIconResourceId = resourceId;
        }
    }

    static void setDebugLogging(boolean debugLogging) {
        synchronized (LOCK) {
            _debugLogging = debugLogging;
        }
    }

    static String getTrackingIdentifier() {
        return getOrMakeId(KEY_TRACKING_ID);
    }

    static String getUserIdentifier() {
        return getOrMakeId(KEY_USER_ID);
    }

    static String getMarketingCloudId() {
        return getOrMakeId(KEY_MARKETING_CLOUD_ID);
    }

    /**
     * Reads an identifier from the store, making it on first use. Null while the SDK has no context.
     */
    private static String getOrMakeId(String key) {
        synchronized (LOCK) {
            if (_prefs == null) {
                return null;
            }
            String id = _prefs.getString(key, null);
            if (id == null) {
                if (KEY_TRACKING_ID.equals(key)) {
                    // Analytics visitor id: two 64-bit halves in hex.
                    id = String.format("%016X-%016X", RANDOM.nextLong() & Long.MAX_VALUE,
                            RANDOM.nextLong() & Long.MAX_VALUE);
                } else if (KEY_MARKETING_CLOUD_ID.equals(key)) {
                    // Marketing Cloud id: 38 decimal digits.
                    id = String.format("%019d%019d", RANDOM.nextLong() & Long.MAX_VALUE,
                            RANDOM.nextLong() & Long.MAX_VALUE);
                } else {
                    id = UUID.randomUUID().toString();
                }
                _prefs.edit().putString(key, id).apply();
            }
            return id;
        }
    }

    /**
     * Starts or continues the lifecycle session. A new session counts a launch (the first one also
     * an install) and sends a lifecycle hit. A push message id in the activity's intent
     * ("adb_m_id") is tracked once as a message click-through.
     */
    static void collectLifecycleData(Activity activity) {
        if (_context == null && activity != null) {
            setContext(activity);
        }
        Map<String, Object> launchData = null;
        Map<String, Object> pushData = null;
        synchronized (LOCK) {
            if (_prefs == null) {
                Log.w(LOG_TAG, "collectLifecycleData: no context");
                return;
            }
            long now = System.currentTimeMillis();
            if (!_lifecycleRunning) {
                _lifecycleRunning = true;
                if (_pausedAt < 0 || now - _pausedAt > LIFECYCLE_TIMEOUT_MILLIS) {
                    int launches = _prefs.getInt(KEY_LAUNCHES, 0) + 1;
                    _prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
                    launchData = new LinkedHashMap<>();
                    launchData.put("a.LaunchEvent", "LaunchEvent");
                    launchData.put("a.Launches", String.valueOf(launches));
                    if (launches == 1) {
                        launchData.put("a.InstallEvent", "InstallEvent");
                    }
                    if (_sessionStart >= 0) {
                        launchData.put("a.PrevSessionLength", String.valueOf((_pausedAt - _sessionStart) / 1000));
                    }
                    _sessionStart = now;
                }
            }
            Intent intent = activity != null ? activity.getIntent() : null;
            String messageId = intent != null ? intent.getStringExtra("adb_m_id") : null;
            if (messageId != null && !messageId.equals(_lastPushMessageId)) {
                _lastPushMessageId = messageId;
                pushData = new LinkedHashMap<>();
                pushData.put("a.push.payloadId", messageId);
            }
        }
        if (launchData != null) {
            record("lifecycle", "Lifecycle", launchData);
        }
        if (pushData != null) {
            record("action", "PushMessage", pushData);
        }
    }

    static void pauseCollectingLifecycleData() {
        synchronized (LOCK) {
            if (_lifecycleRunning) {
                _lifecycleRunning = false;
                _pausedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Tracks one hit: sent when opted in, held while the status is unknown, dropped when opted out
     * or when the SDK has no context yet.
     */
    static void record(String type, String name, Map<String, Object> data) {
        Analytics.Hit hit = new Analytics.Hit(type, name, data, System.currentTimeMillis());
        String outcome;
        synchronized (LOCK) {
            if (_context == null) {
                outcome = "dropped (no context)";
            } else if (_privacyStatus == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) {
                // Adding to this list is the stub's whole sending step, where the real SDK would
                // send the hit to its server.
                _sentHits.add(hit);
                outcome = "sent";
            } else if (_privacyStatus == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN) {
                _heldHits.add(hit);
                outcome = "held (privacy unknown)";
            } else {
                outcome = "dropped (opted out)";
            }
            if (!_debugLogging) {
                return;
            }
        }
        Log.d(LOG_TAG, hit + " " + outcome);
    }

    static List<Analytics.Hit> getSentHits() {
        synchronized (LOCK) {
            return new ArrayList<>(_sentHits);
        }
    }
}
