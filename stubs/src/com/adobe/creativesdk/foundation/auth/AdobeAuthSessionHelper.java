/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper of the sign-in SDK (the
 * library itself can't be had): follows the activity's lifecycle and reports the sign-in status to
 * the activity's callback when the activity first starts (so a sign-in screen shown after a
 * sign-out hears AdobeAuthLoggedOut, and one shown while signed in hears AdobeAuthLoggedIn), then
 * each change while it is started; a change made while it was stopped is reported when it starts
 * again.
 */
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException exception);
    }

    private final IAdobeAuthStatusCallback _callback;
    private Boolean _knownAuthenticated = null;

    private final IAdobeAuthStatusCallback _managerCallback = new IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthStatus status, AdobeAuthException exception) {
            if (status == AdobeAuthStatus.AdobeAuthLoggedIn) {
                _knownAuthenticated = true;
            } else if (status == AdobeAuthStatus.AdobeAuthLoggedOut) {
                _knownAuthenticated = false;
            }
            _callback.call(status, exception);
        }
    };

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Nothing to do: the first onStart reports the status.
    }

    public void onStart() {
        AdobeAuthManager.sharedAuthManager().registerStatusCallback(_managerCallback);
        boolean authenticated = AdobeAuthManager.sharedAuthManager().isAuthenticated();
        if (_knownAuthenticated == null || authenticated != _knownAuthenticated) {
            _managerCallback.call(authenticated ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
        }
    }

    public void onResume() {
        // Nothing to do: status changes are followed from onStart to onStop.
    }

    public void onPause() {
        // Nothing to do: status changes are followed from onStart to onStop.
    }

    public void onStop() {
        AdobeAuthManager.sharedAuthManager().unregisterStatusCallback(_managerCallback);
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().unregisterStatusCallback(_managerCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to do: the stand-in signs in without a sign-in screen, so no result comes back.
    }
}
