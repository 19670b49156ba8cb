/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (push; the served Firebase libraries lack
 * it): the push token of this install for the default FirebaseApp. The token is made on first use
 * and kept in the application's SharedPreferences ("FirebaseInstanceIdStandIn"), so it stays the
 * same for the install.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "FirebaseInstanceIdStandIn";
    private static final String KEY_TOKEN = "token";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseApp _app;

    private FirebaseInstanceId(FirebaseApp app) {
        _app = app;
    }

    /**
     * The instance for the default FirebaseApp; throws IllegalStateException when it has not been
     * initialised.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    /**
     * The push token of this install: an instance id and a registration part, made once.
     */
    public String getToken() {
        Context context = _app.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = randomBase64(8).substring(0, 11) + ":APA91b" + randomBase64(102);
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    private static String randomBase64(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
