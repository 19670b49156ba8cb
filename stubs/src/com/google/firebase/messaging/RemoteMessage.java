/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (push; the served Firebase libraries lack
 * it): a push message as delivered to the app, made from the extras of the platform's intent. Its
 * data are the message's own key/value pairs, without the transport's keys ("from", "collapse_key",
 * "message_type", "google.*", "gcm.*").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle _bundle;
    private Map<String, String> _data = null;

    public RemoteMessage(Bundle bundle) {
        _bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public synchronized Map<String, String> getData() {
        if (_data == null) {
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : _bundle.keySet()) {
                Object value = _bundle.get(key);
                if (!(value instanceof String) || key.equals("from") || key.equals("collapse_key")
                        || key.equals("message_type") || key.startsWith("google.") || key.startsWith("gcm.")) {
                    continue;
                }
                data.put(key, (String) value);
            }
            _data = Collections.unmodifiableMap(data);
        }
        return _data;
    }
}
