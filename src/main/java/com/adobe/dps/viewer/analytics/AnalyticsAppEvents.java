/*
 * Turns activity lifecycle signals into app-level analytics actions. The constructor subscribes
 * two handlers. Start and resume add the activity's name to a shared list; on the first such call
 * after startup, or after the app went to the background, they send AppStartup, preceded by
 * AppInstall and RegisterPush if trackInstall was called. Pause and stop remove a name and send
 * AppSentToBackground once the list is empty. activityCreated reports the first launch along with
 * a context.
 */
package com.adobe.dps.viewer.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.metrics.AppMetrics;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A utility class for sending application-level events
 * to the analytics tracker.
 */
@Singleton
public class AnalyticsAppEvents {
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _tracker;
    @Inject SettingsService _settingsService;
    /**
     * Starts as true so that the first start or resume sends AppStartup, and is set back to true
     * each time the started list becomes empty.
     */
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);

    private boolean _needsInstall = false;
    private final AppMetrics _appMetrics;
    private final List<String> _startedActivities;

    @Inject
    public AnalyticsAppEvents() {
        // Fields are injected here so that _settingsService and _activityLifecycleService are set
        // before they are used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._appMetrics = new AppMetrics(_settingsService.getProjectId());
        this._startedActivities = new LinkedList<String>();

        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(final Context context) {
        // getAndSet lets only the first call report a launch, even if activities are created on
        // several threads.
        if (this._needsContext.getAndSet(false)) {
            this._tracker.trackApplicationLaunched(context);
        }
    }

    public void trackInstall() {
        _needsInstall = true;
    }
    
    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            _tracker.onActivityResume(activity);
            synchronized (_startedActivities) {
                // Both start and resume add the name, so one visible activity appears twice:
                // Activity A being started and then resumed gives [A, A].
                _startedActivities.add(activity.getLocalClassName());
                if (_shouldDispatchStartupEvent.getAndSet(false)) {
                    final Map<String,Object> context = _appMetrics.getMapForObject();

                    if (_needsInstall) {
                        _tracker.trackAction("AppInstall", context);
                        _tracker.trackAction("RegisterPush", context);
                        _needsInstall = false;
                    }
                    _tracker.trackAction("AppStartup", context);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            _tracker.onActivityPause();
            synchronized (_startedActivities) {
                _startedActivities.remove(activity.getLocalClassName());
                // Each remove drops a single occurrence. For [A, A], pause leaves [A], and only
                // the later stop empties the list and sends the background event.
                if (_startedActivities.size() == 0) {
                    _shouldDispatchStartupEvent.set(true);

                    final Map<String,Object> context = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", context);
                }
            }
        }
    };
}
