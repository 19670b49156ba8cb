package com.adobe.dps.viewer.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.core.net.ConnectivityManagerCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
     /**
      * Cached connection flag. isOnline reads it only while at least one monitor is registered.
      */
     private boolean _isConnected = false;

    private ConnectivityManager _connectivityManager;

    /**
     * We will use this to provide responses to network state events.
     */
    private BroadcastReceiver _connectivityReceiver = null;
    private Context _context;


    /**
     * Last seen active network; null means there is none.
     */
    private NetworkInfo _networkInfo = null;

    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
    /**
     * The receiver stays registered while this set is non-empty. The first add registers it, and
     * removing the last entry unregisters it.
     */
    private final Set<Object> _networkMonitors = new HashSet<Object>();

    @Inject
    public NetworkUtils(final SignalFactory signalFactory, Application application){

        // Runs on each CONNECTIVITY_ACTION broadcast and reads the active network through the
        // receiving context.
        _connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
            }
        };
        // Application context, so the registration is not tied to any single activity.
        _context = application;
        // Register an activity lifecycle callback within the Application so we can know when the user leaves the
        // application. Query the network when we return.

        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Each resumed activity is a monitor, so the receiver runs only while some
                        // activity is resumed.
                        monitorNetworkState(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        // Pausing removes the activity's monitor; the last pause unregisters the
                        // receiver.
                        stopMonitoringNetworkState(activity);
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }
                }
        );

        // Create a signal that is dispatched when the network state changes.
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * Start monitoring the network state by registering a BroadcastReceiver.
     */
    public synchronized void monitorNetworkState(Object object) {
        // If there are no other monitors, register the Broadcast receiver.
        if (_networkMonitors.isEmpty()) {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(
                    _connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );

            // Get the initial network state.
            updateNetworkInfo();
        }

        // Set.add ignores duplicates, so one stop call undoes repeated monitor calls for the same
        // object.
        if (_networkMonitors.add(object)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", object);
        }
    }

    /**
     * Stop monitoring the network state. If this is the last monitor, de-register the
     * BroadcastReceiver.
     */
    public synchronized void stopMonitoringNetworkState(Object object){
        // If this is the only monitor, the receiver has to be unregistered
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(object)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_networkMonitors.remove(object)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", object);
        }
    }

    /**
     * Query the active network to collect details about the network connection.
     */
    public void updateNetworkInfo() {
        // Uses MainApplication's context here rather than _context.
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }

    /**
     * Check to see if the network state has changed, and log out stuff if so.
     */
    synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo) {
        // Cached on first use; only the metered flag in the log below needs it.
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        boolean changed;
        // Kept so the dispatched change can report the old value.
        NetworkInfo previousNetworkInfo = _networkInfo;

        // If the network info is different from before, refresh and dispatch signals.
        if (!areNetworkInfosEqual(_networkInfo, newNetworkInfo)) {
            // Covers changes to or from null as well as differing details.
            _networkInfo = newNetworkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            changed = true;
        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            // The compared details match, but the connection flag disagrees with the cached one.
            _isConnected = _networkInfo.isConnected();
            changed = true;
        } else {
            changed = false;
        }

        // Dispatch logs and signals if network has changed.
        if (changed) {
            if (_networkInfo != null) {
                DpsLog.d(
                        DpsLogCategory.UTILS,
                        "Network: %s",
                        MoreObjects
                                .toStringHelper(_networkInfo)
                                .add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName())
                                .add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", _networkInfo.getDetailedState())
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming())
                                .add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString()
                );
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // The property is null; the old and new values are NetworkInfo objects, either of
            // which may be null.
            PropertyChange signal = new PropertyChange<NetworkUtils>(
                    this /* target */,
                    null /* property */,
                    previousNetworkInfo /* oldValue */,
                    _networkInfo /* newValue */,
                    this /* context */
            );
            // Dispatched while holding this object's lock, and only when something changed.
            _networkChangedSignal.dispatch(signal);
        }
    }

    /**
     * @return Return whether there is currently a connection.
     */
    public synchronized boolean isOnline() {
        // If there are any listening objects, we will have been monitoring network state
        if (!_networkMonitors.isEmpty()) {
            // This is current only because the receiver stays registered while any monitor exists.
            return _isConnected;
        }

        // If there are no listeners, just query the network.
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Two nulls are equal and one null is not. Only the listed fields are compared; metered status
     * is not.
     */
    boolean areNetworkInfosEqual(NetworkInfo a, NetworkInfo b) {
        if (a == b) return true;
        // If just one is null, they aren't equal.
        if (a == null || b == null) return false;

        return Objects.equal(a.getType(), b.getType()) &&
                Objects.equal(a.getSubtype(), b.getSubtype()) &&
                Objects.equal(a.getState(), b.getState()) &&
                Objects.equal(a.getDetailedState(), b.getDetailedState()) &&
                Objects.equal(a.isAvailable(), b.isAvailable()) &&
                Objects.equal(a.isFailover(), b.isFailover()) &&
                Objects.equal(a.isRoaming(), b.isRoaming()) &&
                Objects.equal(a.getExtraInfo(), b.getExtraInfo()) &&
                Objects.equal(a.getReason(), b.getReason());
    }
}
