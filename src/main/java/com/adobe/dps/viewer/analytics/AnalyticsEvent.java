/*
 * Holds one analytics request as a plain mutable object passed to the event handler: its kind,
 * name, page name and data map, plus the extra values that some kinds need.
 */
package com.adobe.dps.viewer.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.dps.viewer.model.enums.Orientation;

import java.util.Map;

public class AnalyticsEvent {
    /**
     * Chooses which tracking call the handler makes; for example, SET_PRIVACY reads configValue,
     * APP_LAUNCH reads context and APP_RESUME reads activity.
     */
    enum EventType {SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE, MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER};
    public EventType type;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    public boolean configValue;
    public Context context;
    public Activity activity;
    public String pushIdentifier;

    public AnalyticsEvent(EventType type) {
       this.type = type;
    }
    
    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Does nothing when the event was built without a data map, which is the case for the
     * single-argument constructor.
     */
    public void addNetwork(boolean isOnline) {
        if (eventData != null) {
            eventData.put("dps.app.network", isOnline ? "Online" : "Offline");
        }
    }

    public void addOrientation(Orientation orientation) {
        if (eventData != null) {
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Falls back to the event name when no page name was given, so an event built with the
     * three-argument constructor reports its name as the page.
     */
    public String getPageName() {
        return pageName == null ? eventName : pageName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }
    
    public boolean getEventConfigValue() {
    	return configValue;
    }

    public Context getContextForAnalytics() {
    	return context;
    }

    public Activity getActivityForAnalytics() {
    	return activity;
    }
}
