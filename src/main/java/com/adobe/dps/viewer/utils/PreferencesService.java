/*
 * Reads and writes the app's default SharedPreferences, which are fetched once through
 * SharedPreferencesFactory and then cached. Keys are strings, or string resource ids that the int
 * overloads resolve through the application context.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService
{
    /**
     * These are resource ids, not keys; pass them to the int overloads, which look up the key
     * string.
     */
    public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
    public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;

    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory = null;


    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences()
    {
        // Resolved on first use rather than in the constructor, so the factory's context lookup
        // happens only when a preference is actually accessed.
        if(_sharedPreferences == null)
        {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }

    public void setString(String key, String value)
    {
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public void setBoolean(int key, boolean value)
    {
        Context context = MainApplication.getAppContext();
        String stringKey = context.getString(key);
        setBoolean(stringKey, value);
    }

    public void setBoolean(String key, boolean value)
    {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public String getString(String key)
    {
        String value = null;

        // Returns null for a missing key, which keeps absence apart from any stored value.
        if (getSharedPreferences().contains(key))
        {
            value = getSharedPreferences().getString(key, null);
        }

        return value;
    }

    public Boolean getBoolean(int key)
    {
        Context context = MainApplication.getAppContext();
        String stringKey = context.getString(key);
        return getBoolean(stringKey);
    }

    public Boolean getBoolean(String key)
    {
       Boolean value = null;

        // Null when the key is absent, so callers can tell unset from false;
        // PrimitiveUtils.safeAssign can turn the result into a primitive.
        if (getSharedPreferences().contains(key))
        {
            value = getSharedPreferences().getBoolean(key, false);
        }

        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }
}
