/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (push; the served Firebase libraries
 * lack it): topic subscriptions of this install for the default FirebaseApp, kept in the
 * application's SharedPreferences ("FirebaseMessagingStandIn", string set "topics").
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "FirebaseMessagingStandIn";
    private static final String KEY_TOPICS = "topics";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final FirebaseApp _app;

    private FirebaseMessaging(FirebaseApp app) {
        _app = app;
    }

    /**
     * The instance for the default FirebaseApp; throws IllegalStateException when it has not been
     * initialised.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /**
     * Records the subscription; a name that is not a valid topic name is refused.
     */
    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = new HashSet<>(prefs().getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
            topics.add(topic);
            prefs().edit().putStringSet(KEY_TOPICS, topics).commit();
        }
        return Tasks.forResult(null);
    }

    /** The topics subscribed so far (for tests). */
    public Set<String> getSubscribedTopics() {
        synchronized (FirebaseMessaging.class) {
            return new HashSet<>(prefs().getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
        }
    }

    private SharedPreferences prefs() {
        return _app.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
