/*
 * Tracks which storage volume the user selected and which storage locations the app can use. The
 * selected volume id and capacity are cached in fields and persisted in the "StoragePrefs"
 * preferences. A change to the stored id, and every refresh of the location list, fires the
 * storage-changed signal. The list is built lazily. It is refreshed whenever an activity resumes
 * and on media broadcasts while an activity is in the foreground. It also gathers candidate
 * image-cache directories across internal, primary external and secondary storage.
 */
package com.adobe.dps.viewer.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These are set after the constructor returns, so the constructor must not use them.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject FileUtils _fileUtils;
	@Inject StorageLocationFactory _storageLocationFactory;

	/**
	 * Null until the first getLocations or refresh; afterwards the same list object is reused.
	 */
	private List<StorageLocation> _locations = null;
	/**
	 * Null means not yet read from preferences; the getter loads and caches the value on first
	 * use.
	 */
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;

	@Inject
	public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor executor, SignalFactory signalFactory, ActivityLifecycleService lifecycleService) {
		// Registering on resume and pause ties the storage broadcast receiver to the foreground
		// activity.
		lifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		lifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to the volume id fires the signal; capacity writes do not.
		if (key.equals("selectedStorageId"))
			_storageChangedSignal.dispatch(null);
	}

	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	public void setSelectedLocationVolumeId(final String volumeId) {
		// Repeating the current id writes nothing. Passing null when the cache is already null
		// still proceeds and removes the stored key.
		if (_selectedId != null && _selectedId.equals(volumeId))
			return;
		
		_selectedId = volumeId;
		
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		
		if (volumeId != null)
			editor.putString("selectedStorageId", volumeId);
		else
			editor.remove("selectedStorageId");
		
		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		editor.apply();
	}

	public String getSelectedLocationVolumeId() {
		if (_selectedId == null)
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		return _selectedId;
	}

	public void setSelectedLocationCapacity(final Long capacity) {
		// Long.equals compares values, so setting 1000L twice writes only once.
		if (_selectedCapacity != null && _selectedCapacity.equals(capacity))
			return;
		
		_selectedCapacity = capacity;
		
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		
		if (capacity != null)
			editor.putLong("selectedStorageCapacity", capacity);
		else
			editor.remove("selectedStorageCapacity");
		
		editor.apply();
	}

	public long getSelectedLocationCapacity() {
		if (_selectedCapacity == null)
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0L);
		return _selectedCapacity;
	}
	
	/**
	 * Shares the object monitor with refreshLocations. Callers receive the live list, which later
	 * refreshes clear and refill in place.
	 */
	public synchronized List<StorageLocation> getLocations() {
		if (_locations == null)
			refreshLocations();
		return _locations;
	}

	public synchronized StorageLocation getLocation(String volumeId) {
		// Objects.equal tolerates a null volumeId or a location with a null id.
		for (StorageLocation location : getLocations())
			if (Objects.equal(location.getVolumeId(), volumeId))
				return location;
		return null;
	}

	/**
	 * Utility function
	 * 
	 * @param subdir
	 *            name of required sub-directory
	 * @return {@link java.util.List} of File paths to required directory in
	 *         external storage
	 */
	public List<File> getExternalStorageDirs(String subdir) {
		if (subdir == null)
			subdir = "files";
		List<String> paths = new ArrayList<String>();
		List<File> result = new ArrayList<File>();
		// SECONDARY_STORAGE may list several roots joined by File.pathSeparator; for example
		// "/a:/b" yields two entries, followed by EXTERNAL_STORAGE2 if set.
		String secondaryStorage = _deviceUtils.getEnv("SECONDARY_STORAGE");
		if (!Strings.isNullOrEmpty(secondaryStorage))
			paths.addAll(Arrays.asList(secondaryStorage.split(File.pathSeparator)));

		String externalStorage2 = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(externalStorage2))
			paths.add(externalStorage2);

		for (String path : paths) {
			// Builds <root>/Android/data/<applicationId>/<subdir> for each root.
			File dir = _fileUtils.buildPath(_fileUtils.createFile(path), "Android", "data", _deviceUtils.getApplicationId(), subdir);
			File validatedDir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
			// A null placeholder keeps the result aligned with paths, so callers must skip nulls.
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(validatedDir))
				result.add(validatedDir);
			else
				result.add(null);
		}
		return result;
	}

	/**
	 * Internal and primary cache roots are used whenever they are non-null. Secondary roots are
	 * used only if they exist as directories. Each contributes a "uil-images" child.
	 */
	public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
		List<File> dirs = new ArrayList<File>();
		
		// get internal storage cache directory
		File iStorageCacheDir = MainApplication.getAppContext().getCacheDir();		
		if (iStorageCacheDir != null) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", iStorageCacheDir.toString());		
			dirs.add(new File(iStorageCacheDir, "uil-images"));
		}

		// get primary storage cache directory
		iStorageCacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if (iStorageCacheDir != null) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", iStorageCacheDir.toString());		
			dirs.add(new File(iStorageCacheDir, "uil-images"));
		}
		
		for (File extCacheDir : getExternalStorageDirs("cache")) {
			if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
				dirs.add(new File(extCacheDir, "uil-images"));
			}
		}
		
		// The dodgiest directory, just try it anyway
		File dodgyCacheDir = new File("/data/data/"+_deviceUtils.getApplicationId()+"/cache/");
		if (dodgyCacheDir.exists() && dodgyCacheDir.isDirectory()) {
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", dodgyCacheDir.toString());		
			dirs.add(new File(dodgyCacheDir, "uil-images"));
		}
		
		return dirs;
	}

	/**
	 * Every matching media broadcast rebuilds the location list, which in turn fires the
	 * storage-changed signal.
	 */
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};
	
	private void monitorStorage(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: URI, so without this scheme the filter would not match
		// them.
		filter.addDataScheme("file");
		context.registerReceiver(_storageReceiver, filter);
		// Refreshing on each resume picks up changes that happened while no receiver was
		// registered.
		refreshLocations();
	}

	private void stopMonitoringStorage(Context context) {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException;
			// that case is ignored.
			context.unregisterReceiver(_storageReceiver);
		}
		catch (IllegalArgumentException e) {}
	}

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			monitorStorage(activity);
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			stopMonitoringStorage(activity);
		}
	};

	/**
	 * Clearing in place, rather than replacing the list, lets lists already returned by
	 * getLocations see the new contents.
	 */
	private synchronized void refreshLocations() {
		if (_locations == null)
			_locations = new ArrayList<StorageLocation>();
		_locations.clear();

		// The primary external directory, when present, is added first.
		File primaryDir = MainApplication.getAppContext().getExternalFilesDir(null); 
		if (primaryDir != null) {
			StorageLocation primaryLocation = _storageLocationFactory.createStorageLocation(primaryDir);
			if (primaryLocation != null)
				_locations.add(primaryLocation);
		}

		// Only writable secondary directories for the primary user are non-null here.
		List<File> additionalDirs = getExternalStorageDirs(null);
		for (File additionalDir : additionalDirs) {
			if (additionalDir != null) {
				StorageLocation location = _storageLocationFactory.createStorageLocation(additionalDir);
				if (location != null)
					_locations.add(location);
			}
		}

		String id = getSelectedLocationVolumeId();
		// _locations is already non-null, so getLocation reads the list being built instead of
		// recursing into refresh.
		if (getLocation(id) == null)
			_locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
		
		// Fires on every refresh, even when the list is unchanged.
		_storageChangedSignal.dispatch(null);
	}
}
