/*
 * Answers the web side's requests for application info using values gathered once, at
 * initialization. initialize runs the base setup, injects the push service, then reads the current
 * publication and this app's package info through the collection context. execute later builds a
 * JSON reply from those cached objects and the live push token. A watch request is acknowledged
 * but sends no data.
 */
package com.adobe.dps.viewer.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CQMApplication Java Plugin
 */
public class CQMApplication extends CQMCordovaPlugin {
    @Inject
    PushService _pushService;

    private PackageInfo _packageInfo = null;
    private Publication _publication = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Must come before the null check below, because the base class is what sets
        // _dpsWebViewContext.
        super.initialize(cordova, webView);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity activity = collectionContext.getActivity();
            // The publication object chosen here is reused by every later getApplicationInfo call.
            _publication = collectionContext.getPublication().getCurrent();
            try {
                // If this lookup fails, _packageInfo stays null, which turns off
                // getApplicationInfo below.
                _packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // When _packageInfo is null this test fails and the action matches no other branch, so the
        // call is logged as unsupported and returns false.
        if ("getApplicationInfo".equals(action) && _packageInfo != null) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");
            JSONObject applicationInfo = new JSONObject();
            applicationInfo.put("id", _packageInfo.applicationInfo.packageName);
            applicationInfo.put("version", _packageInfo.versionName);
            applicationInfo.put("runtimeVersion", MainApplication.getViewerVersion());
            // With no publication, both feature flags are reported as false rather than left out.
            applicationInfo.put("isSocialSharingEnabled", _publication != null ? _publication.isSocialSharingEnabled() : false);
            applicationInfo.put("isAppSearchEnabled", _publication != null ? _publication.isSearchEnabled() : false);
            applicationInfo.put("pushNotificationToken", _pushService.getFcmToken());

            callbackContext.success(applicationInfo);
            return true;
        } else if ("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
            // Keeps the JavaScript callback open without sending data. The callback context is not
            // stored here, so this class sends nothing more on it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);

            callbackContext.sendPluginResult(result);
            return true;
        }
        DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
        return false;
    }
}
