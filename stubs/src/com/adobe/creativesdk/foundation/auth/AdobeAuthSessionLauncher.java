/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher of the sign-in SDK
 * (the library itself can't be had): which activity starts a sign-in, and its request code.
 */
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {
    private final Activity _activity;
    // The sign-in runs in place (see AdobeAuthManager.login), so no activity result comes back
    // under this code.
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    public Activity getActivity() {
        return _activity;
    }

    public static class Builder {
        private Activity _activity = null;
        private int _requestCode = 0;

        public Builder() {
        }

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            if (_activity == null) {
                throw new IllegalArgumentException("An activity is required");
            }
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
