package com.adobe.dps.viewer.extensibility;

import androidx.collection.CircularArray;

/**
 * Limits the number of requests an extension can issue in a given period of time.
 */
public class RateLimiter {

    public final CircularArray<Long> _timestamps;

    public final int _limit;
    public final int _timespan;

    /**
     * Limits the number of requests to the given limit in the given number of seconds.
     */
    public RateLimiter(int limit, int timespan) {
        _timestamps = new CircularArray<>();
        _limit = limit;
        _timespan = timespan;
    }

    /**
     * Records and allows a request, or refuses it. A refused request is not recorded, so refusals
     * do not extend the block.
     */
    public boolean isLimited() {
        long now = System.nanoTime();
        if (_timestamps.size() >= _limit) {
            // New timestamps go in at the front, so the back holds the oldest of the last _limit
            // accepted calls. With limit 60 and timespan 60, a call is refused while that oldest
            // one is under 60 s old.
            if (now - _timestamps.getLast() < 1_000_000_000L * _timespan) {
                return true;
            }

            _timestamps.popLast();
        }

        _timestamps.addFirst(now);
        return false;
    }
}
