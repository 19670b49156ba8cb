/*
 * Opens SharedPreferences through the application context from MainApplication, either by file
 * name and mode or as the default preferences; the context is read again on every call.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.dps.viewer.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory
{
    @Inject
    public SharedPreferencesFactory()
    {

    }

    public SharedPreferences getSharedPreferences(String sharedPreferencesFileName, int mode)
    {
        Context context = MainApplication.getAppContext();
        // Android returns the same SharedPreferences instance for the same name within a process,
        // so repeated calls share state.
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesFileName, mode);

        return  sharedPreferences;
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
    {
        SharedPreferences sharedPreferences = null;
        Context context = MainApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return  sharedPreferences;
    }
}
