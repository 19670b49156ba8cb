/*
 * Maps a requested URL to an asset path under www/ when the URL ends with cordova.js,
 * cordova_plugins.js or any file listed in cordova_plugins.js, and returns null otherwise. The
 * list is static and filled once, on the first lookup, by reading that asset line by line. A
 * static flag ensures the fill happens at most once across all instances.
 */
package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps requested URLs to the Cordova plugin scripts listed in www/cordova_plugins.js.
 */
@Singleton
public class DpsPluginJSInterceptor
{
    /**
     * Shared by every instance; entries are appended in file order and never removed.
     */
    private static List<String> _pluginJSList = new ArrayList<String>();

    /**
     * Matches the key and its following space as written in cordova_plugins.js entries; the quoted
     * file value starts right after the match.
     */
    private static final Pattern _filePattern = Pattern.compile("\"file\": ");
    /**
     * Single matcher reused for every line by resetting it; only initialize touches it.
     */
    private static final Matcher _fileMatcher = _filePattern.matcher("");

    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor()
    {}

    /**
     * Suffix match, so a URL ending in /cordova.js maps to www/cordova.js. Entries are checked in
     * list order and the first match wins, so cordova.js and cordova_plugins.js are tested before
     * plugin files.
     */
    public String getPluginJSAssetPath(String url)
    {
        initialize();
        for (String js : _pluginJSList)
        {
            if (url.endsWith(js))
            {
                return "www/" + js;
            }
        }
        return null;
    }

    private synchronized void initialize()
    {
        // getAndSet sets the flag before reading, so if reading fails, later calls do not retry
        // and keep whatever was already added.
        if (!_initialized.getAndSet(true))
        {
            InputStream inputStream = null;
            try
            {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");

                inputStream = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (inputStream != null)
                {
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    String line = null;
                    while ((line = r.readLine()) != null)
                    {
                        _fileMatcher.reset(line);
                        if (_fileMatcher.find())
                        {
                            // Strip the opening quote and the trailing quote and comma
                            String file = line.substring(_fileMatcher.end() +1, line.length() -2);
                            _pluginJSList.add(file);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // After a read failure the list still holds cordova.js, cordova_plugins.js and any
                // entries parsed before the error.
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }

}
