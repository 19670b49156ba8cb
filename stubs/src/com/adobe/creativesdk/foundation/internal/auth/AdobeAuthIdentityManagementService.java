/*
 * Stand-in for com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService of
 * the sign-in SDK (the library itself can't be had): holds the signed-in account (profile and access
 * token). Signing in takes the account from the data file stubs/data/signin_account.json (fields
 * adobeId, displayName, email, accessToken; the folder can be moved with the system property
 * "stubs.data.dir", relative paths resolve against the working directory). The signed-in account is
 * kept in the application's SharedPreferences ("AdobeAuthStandIn"), so it stays signed in across
 * launches until sign-out.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AdobeAuthIdentityManagementService {
    private static final String PREFS_NAME = "AdobeAuthStandIn";
    private static final String KEY_ACCOUNT = "account";

    private static final AdobeAuthIdentityManagementService SHARED = new AdobeAuthIdentityManagementService();

    private AdobeAuthIMSEnvironment _environment = null;
    private IAdobeAuthClientCredentials _clientCredentials = null;
    private Context _loadedFrom = null;
    private JSONObject _account = null;

    private AdobeAuthIdentityManagementService() {
    }

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return SHARED;
    }

    public synchronized void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    public synchronized void setClientCredentials(IAdobeAuthClientCredentials clientCredentials) {
        _clientCredentials = clientCredentials;
    }

    /**
     * The signed-in account's access token, or null when signed out.
     */
    public synchronized String getAccessToken() {
        JSONObject account = account();
        return account != null ? account.optString("accessToken", null) : null;
    }

    public synchronized AdobeAuthUserProfile getUserProfile() {
        JSONObject account = account();
        if (account == null) {
            return null;
        }
        return new AdobeAuthUserProfile(account.optString("adobeId", null),
                account.optString("displayName", null), account.optString("email", null));
    }

    /**
     * Signs in the account of the data file.
     */
    public synchronized void signIn(Context context) throws AdobeAuthException {
        if (_clientCredentials == null) {
            throw new AdobeAuthException("AdobeCSDKFoundation.initializeCSDKFoundation has not been called", null);
        }
        AdobeCommonApplicationContextHolder holder = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder();
        if (holder.getApplicationContext() == null && context != null) {
            holder.setApplicationContext(context.getApplicationContext());
        }
        File file = new File(new File(System.getProperty("stubs.data.dir", "stubs/data")), "signin_account.json");
        JSONObject account;
        try {
            account = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new AdobeAuthException("Cannot read the account in " + file.getAbsolutePath(), e);
        }
        if (account.optString("adobeId", null) == null || account.optString("accessToken", null) == null) {
            throw new AdobeAuthException("The account in " + file.getAbsolutePath() + " has no adobeId or accessToken", null);
        }
        account();
        _account = account;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_ACCOUNT, account.toString()).apply();
        }
    }

    public synchronized void signOut() {
        account();
        _account = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_ACCOUNT).apply();
        }
    }

    /**
     * The current account, read again from the store when the application context has changed.
     */
    private JSONObject account() {
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        if (context != null && context != _loadedFrom) {
            _loadedFrom = context;
            _account = null;
            String stored = prefs().getString(KEY_ACCOUNT, null);
            if (stored != null) {
                try {
                    _account = new JSONObject(stored);
                } catch (JSONException e) {
                    _account = null;
                }
            }
        }
        return _account;
    }

    private SharedPreferences prefs() {
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }
}
