/*
 * Reports whether the viewer runs on a tablet or a phone in reply to getDeviceInfo, answering at
 * once on the calling thread. Any other action returns false, so Cordova treats it as unhandled.
 */
package com.adobe.dps.viewer.extensibility.device;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CQMDevice Java Plugin
 */
public class CQMDevice extends CQMCordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getDeviceInfo".equals(action)) {
            JSONObject object = new JSONObject();

            // The only field sent: "Tablet" when isTablet is true, otherwise "Phone".
            object.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");

            callbackContext.success(object);
            return true;

        }
        return false;
    }    
}
