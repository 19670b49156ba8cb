/*
 * Helpers for naming worker threads and for running work on the Android main thread through one
 * shared Handler. When the PERFORMANCE log category is enabled, each runnable handed to
 * runOnUiThread or postOnUiThread is wrapped in a DpsRunnable, and the wrapper is recorded in a
 * weak map keyed by the original, so later removals can find the wrapper that was actually posted.
 * The map and handler are static, so every instance shares them.
 */
package com.adobe.dps.viewer.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
  
  /**
   * Threads come from the default factory and are renamed with a per-factory counter, e.g.
   * BackgroundExecutor-Thread-0, then BackgroundExecutor-Thread-1.
   */
  public static ThreadFactory getNamedThreadFactory(final String threadName) {
    return new ThreadFactory() {
      private int count = 0;
      @Override
      public Thread newThread(Runnable r) {
        Thread result = Executors.defaultThreadFactory().newThread(r);
        result.setName(threadName + "-Thread-" + count++);
        return result;
      }
    };
  }
  
  
  /**
   * Weak keys let an entry drop once the original runnable is no longer referenced elsewhere;
   * wrapping the same runnable again replaces its earlier entry.
   */
  private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap =
      new WeakHashMap<Runnable, DpsRunnable>();
  private static final Handler _uiHandler = new Handler(Looper.getMainLooper());
  
  @Inject public ThreadUtils() {}
  
  /**
   * Determines if a thread is the main thread.
   */
  public boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * If called on the UI Thread, the runnable runs immediately in the current thread.
   * Otherwise, runs the runnable on the UI Thread asynchronously.
   */
  public void runOnUiThread(Runnable r) {
    if (DpsLogCategory.PERFORMANCE.isEnabled()) {
      synchronized (_runnableMap) {
        DpsRunnable perfReportingRunnable = new DpsRunnable(r);
        _runnableMap.put(r, perfReportingRunnable);
        r = perfReportingRunnable;
      }
    }
    if (Looper.getMainLooper() == Looper.myLooper()) {
      // If we're already on the UI Thread, run the code now
      r.run();
    } else {
      _uiHandler.post(r);
    }
  }
  
  public void postOnUiThread(Runnable r, long millis, boolean clearExistingRunnables) {
    if (clearExistingRunnables) {
      Runnable runnableToRemove;
      if (DpsLogCategory.PERFORMANCE.isEnabled()) {
        synchronized (_runnableMap) {
          runnableToRemove = _runnableMap.get(r);
          if (runnableToRemove != null) {
            _runnableMap.remove(r);
          }
        }
      } else {
        runnableToRemove = r;
      }
      _uiHandler.removeCallbacks(runnableToRemove);
    }
    if (DpsLogCategory.PERFORMANCE.isEnabled()) {
      synchronized (_runnableMap) {
        DpsRunnable perfReportingRunnable = new DpsRunnable(r);
        _runnableMap.put(r, perfReportingRunnable);
        r = perfReportingRunnable;
      }
    }
    // A zero or negative delay posts without delay.
    if (millis > 0) {
      _uiHandler.postDelayed(r, millis);
    } else {
      _uiHandler.post(r);
    }
  }

  public void post(View v, Runnable r) {
    v.post(r);
  }
  
  public void removeUiThreadRunnable(Runnable runnable) {
    if (DpsLogCategory.PERFORMANCE.isEnabled()) {
      synchronized (_runnableMap) {
        // With tracking on, the recorded wrapper is removed rather than the original, since only
        // the wrapper was posted; with no entry, nothing is removed.
        Runnable toRemove = _runnableMap.get(runnable);
        if (toRemove != null) {
          _runnableMap.remove(runnable);
        }
        runnable = toRemove;
      }
    }
    if (runnable != null) {
      _uiHandler.removeCallbacks(runnable);
    }
  }
}
