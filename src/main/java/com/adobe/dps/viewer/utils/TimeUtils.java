package com.adobe.dps.viewer.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {

	@Inject
	public TimeUtils() {}
	
	/*
	 * Return time elapsed since device was booted up
	 */
	public long getElapsedRealtimeNanos() {
		// Counts from boot, including deep sleep; wall-clock changes don't affect it.
		return SystemClock.elapsedRealtimeNanos();
	}
}
