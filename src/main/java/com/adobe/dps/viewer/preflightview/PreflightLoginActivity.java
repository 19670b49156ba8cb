/*
 * The Preflight sign-in screen. It offers a learn-more link and a sign-in button. In Preflight
 * mode it creates an AdobeAuthSessionHelper that reports auth changes to _statusCallback and
 * receives this activity's lifecycle events and activity results. On login the callback unpins all
 * collections when the Adobe ID differs from the stored account, then opens the drawer activity.
 * On logout it clears the model's accounts and the stored publication, so the drawer will not
 * reopen it.
 */
package com.adobe.dps.viewer.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {

    @Inject
    PreferencesService _preferenceService;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    // Model holding the accounts of the current user
    @Inject
    PreflightModel _preflightModel;

    @Inject
    PinManager _pinManager;

    /**
     * This auth manager answers isAuthenticated, starts login and supplies the profile whose Adobe
     * ID the callback compares.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * Stays null unless MainApplication.isPreflight() is true, which is why every lifecycle
     * forwarder below checks for null.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus adobeAuthStatus, AdobeAuthException e) {
            if (adobeAuthStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");
                // For example, if "a" is stored and the new ID is "b", all collections are
                // unpinned; if nothing is stored, they are unpinned as well; only a matching ID
                // keeps the pins. This class never writes this key itself.
                String currentAccountName = _preferenceService.getString("PreflightAccountInfo");
                String newAccountName = _uxAuthManager.getUserProfile().getAdobeID();
                if (currentAccountName == null || !currentAccountName.equals(newAccountName)) {
                    _pinManager.unpinAllCollections();
                }
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if (adobeAuthStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                _preflightModel.clearAccounts();
                // Clearing the stored publication stops the drawer activity's onStart from
                // reopening it for the next user.
                _preferenceService.setString("PreflightPublication", null);
            } else if (adobeAuthStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                // Failed attempts are only logged; the user stays on this screen and can press
                // sign in again.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if (adobeAuthStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    public PreflightLoginActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extends content to the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);
        findViewById(R.id.button_learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL comes from a string resource and is opened through the injected handler.
                _externalIntentHandler.handleUri(Uri.parse(
                        getResources().getString(R.string.preflight_learn_more_url)));
            }
        });
        findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreflightSignInPressed();
            }
        });
        if (MainApplication.isPreflight()) {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            // Passes the saved state so the helper can restore its session state when the activity
            // is recreated.
            _authSessionHelper.onCreate(savedInstanceState);
        }

    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        // if already logged in, then just take them to the list
        if (_uxAuthManager.isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            // The launcher starts login from this activity with request code 2002; the result
            // comes back through onActivityResult, which passes it to the helper.
            _uxAuthManager.login(
                    new AdobeAuthSessionLauncher.Builder().withActivity(this).withRequestCode(2002)
                            .build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_authSessionHelper != null) {
            // The helper sees the login result before the superclass does; without a helper the
            // result only reaches super.
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
