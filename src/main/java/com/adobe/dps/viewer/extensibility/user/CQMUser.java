/*
 * Cordova plugin that lets page scripts read and watch the user's authentication state, open the
 * sign-in dialog, sign out, refresh the sign-in and sign in with a supplied token. Each call to
 * execute answers through its own callback context. The exceptions are watchUserInfo, whose
 * callback stays open for updates, and signOut, whose reply is held until sign-out finishes. A
 * handler on the entitlement service's changed signal pushes those updates and completes the held
 * signOut. initialize registers the handler and onDestroy removes it.
 */
package com.adobe.dps.viewer.extensibility.user;

import android.app.Activity;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.auth.AuthenticationProvider;
import com.adobe.dps.viewer.auth.NativeAuthenticationFragment;
import com.adobe.dps.viewer.auth.WebViewAuthenticationFragment;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.extensibility.RateLimiter;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMUser extends CQMCordovaPlugin {

    /**
     * Only the latest watchUserInfo callback is kept, so a new watch replaces the old one. It
     * stays null until the first watch, and changes before then are not sent.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Non-null only while a sign-out is pending. The handler clears it once isAuthenticated turns
     * false, and a second signOut gets an error while it is set.
     */
    private CallbackContext _signOutCallbackContext;

    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject NetworkUtils _networkUtils;

    /**
     * setAuthToken and refreshSignIn each have their own limiter, so reaching the limit on one
     * action does not block the other.
     */
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);

    public CQMUser() {
        // Fields are injected here, before initialize, because initialize needs
        // _entitlementService to register the handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _signOutCallbackContext = null;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
            JSONObject returnValue = new JSONObject();
            // The authToken key is present only when the user is authenticated, and
            // isAuthenticated is sent as a JSON boolean.
            if (_entitlementService.isAuthenticated()) {
                returnValue.put("isAuthenticated", true);
                returnValue.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                returnValue.put("isAuthenticated", false);
            }
            callbackContext.success(returnValue);
            return true;
        } else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keepCallback true keeps the script callback registered without
            // answering it, so the handler can later send OK results to it.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        } else if ("launchSignInUX".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            // Offline gives NETWORK_ERROR and already signed in gives
            // INVALID_AUTHENTICATION_STATE. Otherwise success is sent as soon as the dialog is
            // shown, before the user signs in, and the result of the sign-in reaches scripts only
            // through a watch.
            if (_networkUtils.isOnline()) {
                if (!_authenticationModel.isSignedIn()) {
                    Activity viewer = MainApplication.getCurrentActivity();
                    if(_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(viewer);
                    }
                    else {
                        NativeAuthenticationFragment.showAuthenticationDialog(viewer);
                    }
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            return true;
        } else if ("signOut".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // No success is sent here. The handler sends it when isAuthenticated changes to false,
            // so the caller waits until sign-out has taken effect.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }

            return true;
        } else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if (_networkUtils.isOnline()) {
                try {
                    // The limiter is checked only after the online check passes. An IOException
                    // from the refresh is reported with the same NETWORK_ERROR code as being
                    // offline.
                    if (!_refreshSignInLimiter.isLimited()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            return true;
        } else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
            String argToken = args.getString(0);
            // The checks run in order: empty token, then offline, then limiter. For example, an
            // empty token gets INVALID_ARGUMENT_ERROR even when offline, and never reaches the
            // limiter.
            if (Strings.isNullOrEmpty(argToken)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else if (!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);
            } else if (_setAuthTokenLimiter.isLimited()) {
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            } else {
                try {
                    _entitlementService.authenticateWithToken(argToken);
                    callbackContext.success();
                } catch (IOException ioException) {
                    callbackContext.error(NETWORK_ERROR);
                } catch (EntitlementException ee) {
                    // UNAUTHORIZED maps to UNAUTHORIZED, BAD_RESPONSE to
                    // AUTHENTICATION_SUPPORT_ERROR, NETWORK_UNAVAILABLE to NETWORK_ERROR, and
                    // UNKNOWN_ERROR or any other code to UNKNOWN_ERROR.
                    if (ee.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                    } else if (ee.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                        callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                    } else if (ee.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } else if (ee.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                        callbackContext.error(NETWORK_ERROR);
                    } else {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            }
            return true;
        }
        DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
        return false;
    }

    @Override
    public void onDestroy() {
        // Removes the handler added in initialize, so the service stops dispatching changes to
        // this plugin once it is destroyed.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Acts only on the property names isAuthenticated and authTokenChanged and ignores all others.
     * For isAuthenticated, it casts the new value to Boolean.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> authenticationProviderPropertyChange) {
            try {
                JSONObject obj = new JSONObject();
                boolean shouldSendUpdate = false;
                if (authenticationProviderPropertyChange.getPropertyName().equals("isAuthenticated")) {
                    shouldSendUpdate = true;
                    if ((Boolean) authenticationProviderPropertyChange.getNewValue()) {
                        // This path sends isAuthenticated as the strings "true" or "false", while
                        // getUserInfo and authTokenChanged send a boolean.
                        obj.put("isAuthenticated", "true");
                        obj.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        obj.put("isAuthenticated", "false");
                        obj.put("authToken", "");
                        // Hook up the end of the signOut callback.
                        if (_signOutCallbackContext != null) {
                            // The pending signOut is completed even when no watcher is registered,
                            // and clearing it lets a later signOut go ahead.
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                } else if (authenticationProviderPropertyChange.getPropertyName().equals("authTokenChanged")) {
                    shouldSendUpdate = true;
                    // The token comes from the change itself, and the authentication flag is read
                    // fresh from the service.
                    obj.put("isAuthenticated", _entitlementService.isAuthenticated());
                    obj.put("authToken", authenticationProviderPropertyChange.getNewValue());
                }

                if (shouldSendUpdate) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                    pluginResult.setKeepCallback(true);
                    // The update is dropped if nobody has called watchUserInfo. keepCallback lets
                    // the same watcher receive later updates.
                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(pluginResult);
                    }
                }
            } catch (JSONException e) {
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };

    /**
     * Numeric codes passed to callbackContext.error, which scripts receive as the error value.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;
}
