/*
 * Adapts Cordova's plugin interface to the viewer's DpsActivity. Plugin activity launches and
 * permission requests go through the activity with this object passed along, while the parent's
 * callback stores record which plugin gets the result. The shorter constructor supplies a new
 * cached thread pool for plugin work. onMessage ignores every message and returns null.
 */
package com.adobe.dps.viewer.webview;

import android.content.Intent;

import com.adobe.dps.viewer.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {
    private final DpsActivity _dpsActivity;

    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext) {
        this(dpsWebViewContext, Executors.newCachedThreadPool());
    }

    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool) {
        super(dpsWebViewContext.getDpsActivity(), threadPool);
        _dpsActivity = dpsWebViewContext.getDpsActivity();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is registered before the launch so that a returning result can find it. If
        // the launch throws, the callback is cleared so no plugin is left waiting, and the
        // exception is rethrown.
        this.setActivityResultCallback(command);
        try {
            _dpsActivity.startActivityForResult(this, intent, requestCode, null);
        } catch (RuntimeException e) {
            this.activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // A single permission is sent as a one-element array through the same path as several
        // permissions.
        this.requestPermissions(plugin, requestCode, new String[] {permission});
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Registered before the request so that the result can be matched to the plugin by its
        // request code.
        this.permissionResultCallbacks.registerCallback(plugin, requestCode);
        _dpsActivity.requestPermissions(this, permissions,requestCode);
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }
}
