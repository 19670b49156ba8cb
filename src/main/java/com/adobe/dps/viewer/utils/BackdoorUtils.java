/*
 * Loads key=value settings from a text file at the root of external storage into an in-memory map,
 * once per instance. loadBackdoorFile reads the file line by line and splits each line at its
 * first '=' using the two helper methods. It stores the trimmed key in lower case together with
 * the trimmed value.
 */
package com.adobe.dps.viewer.utils;

import android.os.Environment;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackdoorUtils {

    /**
     * Computed once, when the class loads, from the external storage directory at that moment.
     */
    private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";

    private Map<String,String> _settings = new HashMap<String,String>();
    /**
     * Set to true before the file is read, so a missing file or a read error still counts as
     * loaded and later calls never retry.
     */
    private AtomicBoolean _isLoaded = new AtomicBoolean(false);

    @Inject
    public BackdoorUtils() {
    }

    public synchronized void loadBackdoorFile() {

        // Ensure that loadBackdoorFile() is executed only once.
        if ( _isLoaded.compareAndSet(false, true) ) {
            try {
                File backdoorFile = new File(BACKDOOR_FILE_PATH);

                // If the file at BACKDOOR_FILE_PATH does not exist.
                if ( ! backdoorFile.exists() ) {
                    return;
                }

                FileReader fileReader = new FileReader(backdoorFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String nextLine;

                try {
                    nextLine = bufferedReader.readLine();

                    // Line by line, parse all keys and values.
                    while (nextLine != null) {
                        // Example: the line ' Debug = On ' gives key 'Debug' and value 'On',
                        // stored as 'debug'; a line with no '=' gives nulls and is skipped.
                        String key = getKeyFromLineEntry(nextLine);
                        String value = getValueFromLineEntry(nextLine);

                        // Make sure both key and value have been parsed.
                        if (key != null && value != null) {
                            // Save as lower cased. Values are still as parsed.
                            _settings.put(key.toLowerCase(), value);
                            DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
                        }
                        nextLine = bufferedReader.readLine();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    bufferedReader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getKeyFromLineEntry(String entry) {
        // Splits at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'; '=x' gives an empty
        // key, which is still stored.
        int equalsIndex = entry.indexOf("=");
        if (equalsIndex > -1) {
            // Extract and trim the key substring from entry.
            return entry.substring(0,equalsIndex).trim();
        }

        return null;
    }

    private String getValueFromLineEntry(String entry) {
        int equalsIndex = entry.indexOf("=");
        if (equalsIndex > -1 && equalsIndex < entry.length()) {
            // Extract and trim the value substring from entry.
            return entry.substring(equalsIndex + 1).trim();
        }

        return null;
    }
}
