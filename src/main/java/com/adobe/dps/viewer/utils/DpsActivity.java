/*
 * Base activity that logs each lifecycle callback and records the current lifecycle state for
 * isActivityStopped and isActivityResumed. While started, it registers itself as the application's
 * current activity, and it fires a signal when the display rotation flips by 180 degrees. It also
 * remaps request codes: startActivityForResult and requestPermissions for a Cordova interface
 * replace the caller's code with a small internal one kept in a map. onActivityResult and
 * onRequestPermissionsResult use that map to route the result back with the original code. The
 * static SignalFactory must be injected before any instance is built, because the constructor uses
 * it.
 */
package com.adobe.dps.viewer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.webview.DpsCordovaInterfaceImpl;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

public abstract class DpsActivity extends AppCompatActivity {
	@Inject PurchasingService _purchasingService;
	/**
	 * Static so it can be set once by static injection and read in the constructor, which runs
	 * before member injection can touch the new instance.
	 */
	@Inject static SignalFactory _signalFactory;
	enum ActivityState { UNINITIALIZED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED };
    /**
     * onRestart leaves the state alone; the onStart that follows it sets STARTED again.
     */
    private ActivityState _activityState = ActivityState.UNINITIALIZED;
    private OrientationEventListener _orientationListener;
    private SignalFactory.SignalImpl<Void> _deviceFlippedSignal;
    /**
     * -1 means no rotation has been seen yet; no Surface rotation constant equals -1, so the first
     * orientation event can never count as a flip.
     */
    private int _lastRotation = -1;
	/**
	 * Pairs the interface to call back with the code the caller chose and the internal code handed
	 * to Android.
	 */
	private class CordovaRequest {
		public DpsCordovaInterfaceImpl dpsCordovaInterface;
		public int marshalledRequestCode;
		public int originalRequestCode;
	}
	/**
	 * Keyed by internal code, which createCordovaRequest keeps in the range 0 to 1023.
	 */
	private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<>();
	private int _requestCodeIndex = 0;

	public DpsActivity() {
		super();
		// Throws NullPointerException if static injection has not yet set _signalFactory.
		_deviceFlippedSignal = _signalFactory.createSignal();
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)", getClass().getSimpleName(), hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        super.onCreate(savedInstanceState);
        _activityState = ActivityState.CREATED;

		// Created here but enabled only between onResume and onPause, so orientation events arrive
		// only while the activity is in the foreground.
		_orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Uses the rotation the display has actually applied, not the raw sensor angle, so
				// small tilts that do not rotate the screen never change it.
				int newRotation = getWindowManager().getDefaultDisplay().getRotation();

				// Dispatches only for opposite rotations: last 0 and new 180, or last 90 and new
				// 270, in either direction. A quarter turn such as 0 to 90, or an unchanged
				// rotation, dispatches nothing.
				if (((_lastRotation == Surface.ROTATION_0 && newRotation == Surface.ROTATION_180) ||
						(_lastRotation == Surface.ROTATION_180 && newRotation == Surface.ROTATION_0)) ||
						((_lastRotation == Surface.ROTATION_90 && newRotation == Surface.ROTATION_270) ||
								(_lastRotation == Surface.ROTATION_270 && newRotation == Surface.ROTATION_90))) {
					_deviceFlippedSignal.dispatch(null);
				}
				// Updated on every event so the next comparison uses the latest rotation.
				_lastRotation = newRotation;
			}
		};
    }

	public Signal<Void> getDeviceFlippedSignal() {
		return _deviceFlippedSignal;
	}
    
    @Override
    protected void onStart() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", getClass().getSimpleName(), hashCode());
        super.onStart();
        _activityState = ActivityState.STARTED;
        // Registered on each start; clearReferences in onDestroy removes it only if no other
        // activity has replaced it since.
        MainApplication.setCurrentActivity(this);
    }
    
    @Override
    protected void onResume() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", getClass().getSimpleName(), hashCode());
        super.onResume();
        _orientationListener.enable();
        _activityState = ActivityState.RESUMED;
    }
    
    @Override
    protected void onPause() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", getClass().getSimpleName(), hashCode(), isFinishing());
        super.onPause();
        _orientationListener.disable();
        _activityState = ActivityState.PAUSED;
    }
    
    @Override
    protected void onStop() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(), isChangingConfigurations());
        super.onStop();
        _activityState = ActivityState.STOPPED;
    }
    
    @Override
    protected void onRestart() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", getClass().getSimpleName(), hashCode());
        super.onRestart();
    }
    
    @Override
    protected void onDestroy() {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(), isFinishing(), isChangingConfigurations());
        // Clears the application's current-activity reference only if it still points here, so a
        // newer activity that registered in its own onStart is left alone.
        clearReferences();
        super.onDestroy();
        // Guards against the field never having been injected.
        if (_purchasingService != null) {
        	_purchasingService.cancelPurchases();
        }
        _activityState = ActivityState.DESTROYED;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s", getClass().getSimpleName(), hashCode(),
    			newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

		// Synchronizes on the same monitor as the synchronized createCordovaRequest, so lookup and
		// removal cannot interleave with a new registration.
		synchronized (this) {
			CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
			if (cordovaRequest != null) {
				// Passes the original code back, so the interface sees the code it asked with
				// rather than the internal one.
				cordovaRequest.dpsCordovaInterface.onActivityResult(cordovaRequest.originalRequestCode, resultCode, data);
				_cordovaRequestMap.remove(requestCode);
			}
		}
        
        // The purchasing service receives every result with the raw internal code, whether or not
        // a Cordova request matched it.
        if (_purchasingService != null) {
        	_purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", getClass().getSimpleName(), hashCode(), outState.hashCode());
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", getClass().getSimpleName(), hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump before the activity uses it, so view inflation goes
		// through the ViewPump wrapper.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options) {
		// Android receives the internal code; onActivityResult maps it back to requestCode.
		super.startActivityForResult(intent, createCordovaRequest(dpsCordovaInterface, requestCode).marshalledRequestCode, options);
	}

	@SuppressLint("NewApi")
	public void requestPermissions(DpsCordovaInterfaceImpl dpsCordovaInterface, String[] permissions, int requestCode) {
		// Same remapping as for activity results; onRequestPermissionsResult restores the caller's
		// code.
		super.requestPermissions(permissions, createCordovaRequest(dpsCordovaInterface, requestCode).marshalledRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Looks up the internal code that requestPermissions handed out.
		CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
		if (cordovaRequest != null) {
			try {
				cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(cordovaRequest.originalRequestCode, permissions, grantResults);
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
				e.printStackTrace();
			}
			_cordovaRequestMap.remove(requestCode);
		}
	}

	private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode) {
		// Keeps internal codes within 0 to 1023. For example, after code 1023 has been used the
		// index is 1024, which becomes 0, so slot 0 is reused.
		_requestCodeIndex = _requestCodeIndex % 0x400;
		CordovaRequest cordovaRequest = new CordovaRequest();
		cordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
		cordovaRequest.marshalledRequestCode = _requestCodeIndex;
		cordovaRequest.originalRequestCode = requestCode;
		// put returns the previous entry. A non-null result means an unfinished request held this
		// code; it is replaced and will not receive its result.
		if (_cordovaRequestMap.put(_requestCodeIndex, cordovaRequest) != null) {
			DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
		}
		// Incremented after storing, so the returned request keeps the code it was registered
		// under.
		_requestCodeIndex++;
		return cordovaRequest;
	}
    
    private void clearReferences() {
        final Object currentActivity = MainApplication.getCurrentActivity();
        // Calling equals on this handles a null current activity without a check; the comparison
        // simply fails.
        if (equals(currentActivity)) {
        	MainApplication.setCurrentActivity(null);
        }
    }
    
    /**
     * True only in exactly STOPPED; states such as PAUSED or DESTROYED return false.
     */
    public boolean isActivityStopped() {
    	return _activityState == ActivityState.STOPPED;
    }
    
    /**
     * True only while RESUMED; onPause switches this to false.
     */
    public boolean isActivityResumed() {
    	return _activityState == ActivityState.RESUMED;
    }
}
