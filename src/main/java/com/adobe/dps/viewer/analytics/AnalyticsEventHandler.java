/*
 * Runs analytics work on its own background thread and forwards each event to the Adobe Mobile
 * SDK. Callers post a Message whose what is 1 and whose obj is an AnalyticsEvent; the inner
 * handler switches on the event type and calls Config, Analytics or Media. The three flags are
 * read and written only inside the handler, so all access to them happens on this one thread.
 * APP_LAUNCH enables tracking unless the SDK already holds an opt-out status, and SET_PRIVACY can
 * switch tracking on or off. Action, state and media events are dropped while tracking is off, but
 * lifecycle collection always runs.
 */
package com.adobe.dps.viewer.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.metrics.AppMetrics;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

/**
 * A {@link HandlerThread} that routes analytics events to the Adobe Mobile SDK.
 * For example an action event can lead to different Adobe analytics calls.
 */
public class AnalyticsEventHandler extends HandlerThread {
    private final Handler _handler;
    private final AnalyticsTracker _tracker;
    /**
     * Gates action, state and media tracking; it stays false until an APP_LAUNCH or an opt-in
     * privacy event arrives.
     */
    private boolean _isAnalyticsEnabled = false;
    /**
     * Set once a privacy event has been handled, so that a later APP_LAUNCH leaves the chosen
     * status alone.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    public AnalyticsEventHandler(final AnalyticsTracker tracker) {
        super("AnalyticsEventHandler");

        // The thread must be started before getLooper is called, because getLooper waits for the
        // looper to exist and returns null on a thread that is not running.
        start();

        this._tracker = tracker;
        this._handler = new AnalyticsHandler(getLooper());
    }

    /**
     * Queues the message for the background thread and returns at once; a message whose what is
     * anything other than 1 makes the handler throw on that thread.
     */
    public void sendMessage(final Message message) {
        this._handler.sendMessage(message);
    }

	/**
	 * A Handler that routes messages to the Adobe Mobile SDK.
	 */
    private class AnalyticsHandler extends Handler {
        public AnalyticsHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
            case 1:
                // In preflight mode, every analytics event is discarded before it is even read.
                if (MainApplication.isPreflight() == true)
                    break;

                final AnalyticsEvent event = (AnalyticsEvent) message.obj;
                final AnalyticsEvent.EventType type = event.getEventType();
                switch (type) {
                case ACTION: this.trackAction(event); break;
                case STATE: this.trackState(event); break;
                case APP_LAUNCH: this.initAnalytics(event); break;
                case APP_RESUME: this.trackResumeLifecycle(event); break;
                case APP_PAUSE: this.trackPauseLifecycle(); break;
                case MEDIA: this.trackMedia(event); break;
                case SET_PRIVACY: this.updatePrivacySettings(event); break;
                case SET_PUSH_IDENTIFIER: this.setPushIdentifier(event); break;
                default:
                    throw new IllegalArgumentException("Unrecognized eventType: " + type);
                }

                break;
            default:
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }
        }

        /**
         * Names the three actions that AnalyticsAppEvents sends when the app comes to the
         * foreground; compareTo returning 0 means the two strings are equal.
         */
        private boolean isStartupEvent(final String eventName) {
            if (eventName.compareTo("AppStartup") == 0)
                return true;

            if (eventName.compareTo("AppInstall") == 0)
                return true;

            if (eventName.compareTo("RegisterPush") == 0)
                return true;

            return false;
        }
        
        private void initAnalytics(final AnalyticsEvent event) {
            Config.setContext(event.getContextForAnalytics());
            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
            
            _isAnalyticsEnabled = true;
            
            // With no privacy event yet and a stored opt-out, tracking stays off; with any other
            // stored status, the SDK status is set to unknown and tracking stays on.
            if (_isPrivacyStatusUpdated == false) {
            	// do not call setPrivacyStatus if status is OPT_OUT
            	if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            		Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
            	}
            	else {
            		_isAnalyticsEnabled = false;
            	}
            }
            
            Config.setDebugLogging(_isDebugLogging);
        }
        
        private void setPushIdentifier(final AnalyticsEvent event) {
        	Config.setPushIdentifier(event.pushIdentifier);
        }

        private void trackState(final AnalyticsEvent event) {
        	if (_isAnalyticsEnabled == false)
        		return;
        	
            Analytics.trackState(event.getPageName(), event.getEventData());
        }

        private void trackAction(final AnalyticsEvent event) {
        	if (_isAnalyticsEnabled == false)
        		return;
        	
            String eventName = event.getEventName();
            Map <String,Object> eventData = event.getEventData();

            // Startup actions get the device id added to their data map, plus the user id when the
            // SDK has one; the map is changed in place.
            if (this.isStartupEvent(eventName)) {
                eventData.put(AppMetrics.APP_PREFIX + "visitorId", _tracker.getDeviceId());

                if (Config.getUserIdentifier() != null)
                    eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());

                DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s " +
                        "eventData: %s", eventName, eventData.toString());
            }

            Analytics.trackAction(eventName, eventData);
        }

        private void trackResumeLifecycle(final AnalyticsEvent event) {
        	// Always track even if _isAnalyticsEnabled is false
            Config.collectLifecycleData(event.getActivityForAnalytics());
        }

        private void trackPauseLifecycle() {
        	// Always track even if _isAnalyticsEnabled is false
            Config.pauseCollectingLifecycleData();
        }

        /**
         * Expects eventData to hold videoName, mediaSettings and a Double progress. VideoStart
         * opens and then plays, VideoStop stops and then closes, and any other event name sends
         * nothing.
         */
        private void trackMedia(final AnalyticsEvent event) {
        	if (_isAnalyticsEnabled == false)
        		return;
        	
            String eventName = event.getEventName();
            Map <String,Object> eventData = event.getEventData();
            String videoName = (String) eventData.get("videoName");
            MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
            double playhead = (Double) eventData.get("progress");

            if ("VideoStart".equals(eventName)) {
                Media.open(mediaSettings, null);
                Media.play(videoName, playhead);
            } else if ("VideoPause".equals(eventName)) {
                Media.stop(videoName, playhead);
            } else if ("VideoResume".equals(eventName)) {
                Media.play(videoName, playhead);
            } else if ("VideoStop".equals(eventName)) {
                Media.stop(videoName, playhead);
                Media.close(videoName);
            }
        }

        private void updatePrivacySettings(final AnalyticsEvent event) {
        	Boolean status = (Boolean) event.getEventConfigValue();
            
            // True opts in and enables tracking, while false opts out and disables it; in both
            // cases the SDK status and the local gate change together.
            if(status) {
            	Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
				_isAnalyticsEnabled = true;
            } else {
            	Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
				_isAnalyticsEnabled = false;
            }
            
            _isPrivacyStatusUpdated = true;
            
         }
    }
}
