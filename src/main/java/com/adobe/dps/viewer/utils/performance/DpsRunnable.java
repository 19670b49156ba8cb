/*
 * Wraps another Runnable so that each run is timed by a DpsTimeTracker named after the wrapped
 * class, which logs runs of 17 ms or more made on the UI thread.
 */
package com.adobe.dps.viewer.utils.performance;

public class DpsRunnable implements Runnable {
    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;

    public DpsRunnable(Runnable runnable) {
        _runnable = runnable;
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, 17);
    }

    @Override
    public void run() {
        _timeTracker.start();
        _runnable.run();
        _timeTracker.end();
    }
}
