/*
 * Measures the uptime between start() and end() and writes a verbose PERFORMANCE log line when the
 * duration reaches the threshold in milliseconds. Both calls do nothing unless the PERFORMANCE
 * category is enabled. The start time is the only state, so start() must run before end() for the
 * duration to mean anything.
 */
package com.adobe.dps.viewer.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

public class DpsTimeTracker {
    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;
    private long _startTime = 0;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        this._description = description;
        this._uiThreadOnly = uiThreadOnly;
        this._durThreshold = durThreshold;
    }

    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    public void end() {
        if (!DpsLogCategory.PERFORMANCE.isEnabled()) {
            return;
        }
        // With uiThreadOnly set, an end() call on any thread other than the main looper's thread
        // logs nothing; start() makes no such check.
        if (_uiThreadOnly && Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        final long dur = SystemClock.uptimeMillis() - _startTime;
        // Example: with a threshold of 17, an elapsed time of 17 ms is logged and 16 ms is not.
        if (dur >= _durThreshold) {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
        }
    }
}
