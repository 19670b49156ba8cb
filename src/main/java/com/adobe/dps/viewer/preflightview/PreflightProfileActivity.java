/*
 * Shows the signed-in user's account screen with the display name and a sign-out action. onCreate
 * inflates the layout and makes the toolbar's navigation icon act as back. It fills the name from
 * the shared auth manager's profile, hides the role, company and address rows, and builds the
 * logout observer. onStart and onStop register and unregister that observer, so a completed logout
 * finishes the activity only while it is started. Tapping sign out opens a confirmation dialog,
 * and confirming it logs out and unpins every collection.
 */
package com.adobe.dps.viewer.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {
    @Inject DeviceUtils _deviceUtils;
    @Inject PinManager _pinManager;

    private Toolbar _toolbar;
    private TextView _titleTextView;

    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;

    private View _signOutTextView;
    private AlertDialog _logoutDialog;


    public PreflightProfileActivity() {
        // Field injection runs in the constructor, so _deviceUtils and _pinManager are already set
        // when onCreate and the dialog listener use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_profile);
        _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView) findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);
        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView profileImageView = (ImageView) findViewById(R.id.drawer_profile_picture);

        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView) findViewById(R.id.address_text_view);

        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });

        // The profile is read synchronously, and getDisplayName is called on it directly, so a
        // signed-in user with a profile is a precondition of opening this screen.
        AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(userProfile.getDisplayName());
        // Only the display name is shown; GONE removes the other three rows from the layout
        // entirely rather than leaving blank space.
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        // The observer must exist before onStart registers it; onCreate always runs before
        // onStart, which keeps a null from being registered.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                // Go back to the previous Activity in the stack
                PreflightProfileActivity.this.finish();
            }

            @Override
            public void onError(AdobeAuthException exception) {
                // A failed logout is only logged and the activity stays open, although the confirm
                // handler has already unpinned collections by then.
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", exception);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration and removal are paired across onStart and onStop, so a logout that finishes
        // while the screen is stopped does not reach this observer.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    /**
     * Assigned in onCreate, so it holds null only before the first onCreate.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built once, on the first tap, and reused on later taps, so its listeners
        // are attached only once.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this).setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is requested first, then collections are unpinned straight
                            // away without waiting for the observer's result.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    }).create();

            // Ids are assigned on show because AlertDialog.getButton returns null until the dialog
            // has been created. Setting them lets the two buttons be found by view id.
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface alertDialog) {
                    AlertDialog dialog = (AlertDialog) alertDialog;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setId(R.id.preflight_signout_dialog_positive);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setId(R.id.preflight_signout_dialog_negative);
                }
            });
        }

        // Guards against a second show() when sign out is tapped again while the dialog is already
        // open.
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }


    }

    private void updateProfilePicture() {
    }

}
