/*
 * Turns the application's activity lifecycle callbacks into signals that other code can subscribe
 * to. The constructor registers one listener on the application and creates one signal per
 * callback. Each callback then dispatches the affected activity on its signal, or an
 * ActivityBundle for the created and save-state callbacks. Only the started, resumed, paused and
 * stopped signals have getters here.
 */
package com.adobe.dps.viewer.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        // The listener is an inner class, so it dispatches on this service's signal fields; a
        // single registration covers every activity in the application.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityStartedSignal()
    {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal()
    {
        return _activityStoppedSignal;
    }

    /**
     * Each field is held as SignalImpl, which provides dispatch, while the getters hand it out
     * typed as Signal.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // Resume fires two signals in a fixed order, so the post-resumed signal is dispatched
            // after the resumed signal for the same activity.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Payload type for the created and save-instance-state signals, constructed from the activity
     * and its bundle.
     */
    public static class ActivityBundle
    {
        public ActivityBundle(Activity activity, Bundle data)
        {

        }
    }
}
