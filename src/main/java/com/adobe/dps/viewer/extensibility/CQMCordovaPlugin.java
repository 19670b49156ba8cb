/*
 * Gives each plugin subclass the viewer's web view context when Cordova initializes it. Subclasses
 * that override initialize must call it first, because _dpsWebViewContext is set only there.
 */
package com.adobe.dps.viewer.extensibility;

import android.view.View;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.webview.DpsSystemWebView;
import com.adobe.dps.viewer.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Base class for all CQM Cordova's plugins.
 */
public class CQMCordovaPlugin extends CordovaPlugin {

    /**
     * Stays null when the Cordova view is not a DpsSystemWebView, so subclasses check it before
     * use.
     */
    protected DpsWebViewContext _dpsWebViewContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        View cordovaView = webView.getView();
        if (cordovaView instanceof DpsSystemWebView) {
            _dpsWebViewContext = ((DpsSystemWebView) cordovaView).getDpsWebViewContext();
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", cordovaView);
        }
    }
}
