package com.adobe.dps.viewer.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.articlemodel.parser.OverlayType;
import com.adobe.dps.viewer.chrome.ChromeAlertDialog;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.AlertUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton whose fields are filled by field injection after the no-argument constructor runs, so
 * the constructor must not touch them. Every tracking call goes through sendMessageToLibrary.
 */
@Singleton
public class AnalyticsTracker {

	@Inject
	AlertUtils _alertUtils;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	SettingsService _settingsService;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	DeviceUtils _deviceUtils;

	private AnalyticsEventHandler _analyticsHandler;
	/**
	 * Stays false until setPrivacyStatus runs, so isOptedIn reports false before then.
	 */
	private boolean _optInStatus = false;
	private boolean _isHandlerInitialized = false;
	private final Object _handlerLock = new Object();
	private AlertDialog _alertDialog;
	private Activity _cachedActivity = null;

	@Inject
	public AnalyticsTracker() {
	}

	/**
	 * Assess whether to show the opt in dialog. This is dependent on shared preferences and the
	 * "Analytics/ShowOptInDialog" setting.
	 * 
	 * @return true if the dialog should be shown, false otherwise.
	 */
	public boolean isOptInDialogRequired() {
		Boolean showOptInDialogSetting = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// A missing setting counts as false. Once the user answers the prompt, a preference is
		// stored and this returns false from then on.
		return showOptInDialogSetting != null && showOptInDialogSetting && !_settingsService.isPreview()
				&& (_preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null);
	}

	/**
	 * Sets the opt-in status and tells the analytics tracking code about the privacy status.
	 * 
	 * @param status
	 *            the new opt-in status, or null to derive it from the app preferences
	 */
	public void setPrivacyStatus(Boolean status) {
		if (status == null) {
			// If status is null, fall back to app preferences
			Boolean prefValue = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
			if (prefValue == null) {
				// Without a stored preference, opt in unless this is a preview
				_optInStatus = _settingsService.isPreview() ? false : true;
			}
			else {
				_optInStatus = prefValue;
			}
		}
		else if (status) {
			_optInStatus = true;
		}
		else {
			_optInStatus = false;
		}

		// Sent on every call, even when the status is unchanged.
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		event.configValue = _optInStatus;
		sendMessageToLibrary(event);
	}

	/**
	 * Get the current status of opt-in
	 */
	public boolean isOptedIn() {
		return this._optInStatus;
	}

	/**
	 * Displays the alert for usage data collection, reusing the existing alert for the same activity.
	 * 
	 * @param activity
	 *            is the activity for the alert
	 */
	public void showEnableUsageTrackerPrompt(Activity activity) {
		// Reuse only applies to the same activity instance. For any other activity, the old dialog
		// is dismissed and a new one is built.
		if (_alertDialog != null && activity == _cachedActivity) {
			if (!_alertDialog.isShowing()) {
				_alertDialog.show();
			}
		}
		else {
			dismissEnableUsageTrackerPrompt();

			ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
			
			builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
			builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
			builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The preference is stored first so the choice persists. Later
					// setPrivacyStatus(null) calls will reproduce it, and isOptInDialogRequired
					// stops returning true.
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
					setPrivacyStatus(true);
				}
			});
			builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
					setPrivacyStatus(false);
				}
			});
			// Not cancelable, so the dialog closes only through a button that stores a preference.
			builder.setCancelable(false);
			_alertDialog = builder.show();
			_cachedActivity = activity;
		}
	}

	/**
	 * Dismiss the enable usage tracker prompt.
	 */
	public void dismissEnableUsageTrackerPrompt() {
		if (_alertDialog != null) {
			_alertDialog.dismiss();
			_alertDialog = null;
		}
	}

	/**
	 * Gets the value of trackingIdentifier Identifier.
	 * 
	 * @return the trackingIdentifier
	 */
	public static String getTrackingIdentifier() {
		// Falls back to the Marketing Cloud ID. The result can still be null if both are missing.
		String trackingIdentifier = Analytics.getTrackingIdentifier();
		if (trackingIdentifier == null) {
			trackingIdentifier = Visitor.getMarketingCloudId();
		}
		return trackingIdentifier;
	}

	/**
	 * Preflight always uses ANDROID_ID. Otherwise the tracking identifier is used, and ANDROID_ID
	 * only when that is null.
	 */
	public String getDeviceId() {
		// For Preflight, we want android Id as the deviceId
		if(MainApplication.isPreflight()){
		return Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);			
		}
		String trackingId = AnalyticsTracker.getTrackingIdentifier();

		trackingId = trackingId != null ? trackingId : Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		return trackingId;
	}

	public void setPushIdentifier(String pushIdentifier) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
		event.pushIdentifier = pushIdentifier;
		sendMessageToLibrary(event);
	}

	/**
	 * Tracks an action with the combined data of the given metrics maps.
	 * 
	 * @param actionName
	 *            the name of the action
	 * @param metricsObjects
	 *            maps of key value pairs to be sent with the action
	 */
	public void trackAction(String actionName, Map<String, Object>... metricsObjects) {
		Map<String, Object> metricsData = AnalyticsTracker.combineMetrics(metricsObjects);
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, metricsData);
		sendMessageToLibrary(event);
	}

	public void trackState(String stateName, String pageName, Map<String, Object>... metricsObjects) {
		Map<String, Object> metricsData = AnalyticsTracker.combineMetrics(metricsObjects);
		// These keys overwrite any same-named keys from metricsObjects.
		metricsData.put("dps.state", stateName);
		metricsData.put("dps.event", stateName);
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, metricsData, pageName);
		sendMessageToLibrary(event);
	}

	public void trackMedia(String eventName, Map<String, Object>... metricsObjects) {
		Map<String, Object> metricsData = AnalyticsTracker.combineMetrics(metricsObjects);
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, metricsData);
		sendMessageToLibrary(event);
	}

	public void trackApplicationLaunched(Context context) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
		event.context = context;
		sendMessageToLibrary(event);
	}

	public void onActivityResume(Activity activity) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
		event.activity = activity;
		sendMessageToLibrary(event);
	}

	public void onActivityPause() {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
		sendMessageToLibrary(event);
	}

	// Sends a "URLClick" action carrying the URL and its destination
	public void trackURLClick(String url, UrlDestination destination, Map<String, Object>... metricsObjects) {
		// Start with metricsObjects if they are available
		Map<String, Object> urlData = combineMetrics(metricsObjects);

		// Initializes urlData if undefined
		if (urlData == null) {
			// Reached only when metricsObjects is itself a null array. Only here is the type
			// defaulted, so caller maps must carry their own type.
			urlData = new ConcurrentHashMap<String, Object>();
			urlData.put("dps.rich.type", OverlayType.APPLICATION); //$NON-NLS-1$
		}

		// ConcurrentHashMap rejects null values, so url and destination must be non-null. The
		// destination is stored as the enum, whose toString gives its label.
		urlData.put("dps.rich.url", url); //$NON-NLS-1$
		urlData.put("dps.rich.destination", destination); //$NON-NLS-1$
		trackAction("URLClick", urlData); //$NON-NLS-1$
	}

	private void sendMessageToLibrary(AnalyticsEvent event) {
		// Instantiate the handler instance if not initialized
		synchronized (_handlerLock) {
			// Lazy creation under the lock ensures concurrent first calls create only one handler.
			if (!_isHandlerInitialized) {
				_analyticsHandler = new AnalyticsEventHandler(this);
				_isHandlerInitialized = true;
			}
		}

		// Add common params for all events
		event.addNetwork(_networkUtils.isOnline());
		event.addOrientation(_deviceUtils.getCurrentOrientation());

		if (event.eventData != null) {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s", event.type, event.eventName,
					event.eventData.toString());
		}
		else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName);
		}

		Message msg = new Message();
		msg.what = 1;
		// The event itself travels in obj.
		msg.obj = event;
		_analyticsHandler.sendMessage(msg);
	}

	/**
	 * Merges the given maps into one map.
	 * 
	 * @param params
	 *               the maps to merge
	 * @return a map containing all the data merged together, or null if params is null.
	 */
	public static Map<String, Object> combineMetrics(Map<String, Object>... params) {
		Map<String, Object> outputParams = null;

		// Calling with no maps gives an empty array and an empty result. Only an explicit null
		// array returns null. Later maps override earlier keys, so {a=1} then {a=2} yields a=2. A
		// null map, key or value throws, because ConcurrentHashMap accepts no nulls.
		if (params != null) {
			outputParams = new ConcurrentHashMap<String, Object>();

			for (Map<String, Object> param : params) {
				outputParams.putAll(param);
			}
		}
		return outputParams;
	}

	/** Define types of URLs via which clicks pass. */
	public static enum UrlDestination {
		/**
		 * toString returns these labels, e.g. IN_WEB_VIEWER prints as InWebViewer.
		 */
		IN_APP_VIEWER("InAppViewer"), IN_DEVICE_BROWSER("InDeviceBrowser"), IN_WEB_VIEWER("InWebViewer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private String _destination;

		private UrlDestination(String destination) {
			_destination = destination;
		}

		@Override
		public String toString() {
			return _destination;
		}
	};

}
