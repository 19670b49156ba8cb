/*
 * Shows an indeterminate spinner; when cancelled, it looks up the sign-in fragment's model,
 * cancels its current operation only if that is a sign-in, and then lets the fragment clean up.
 */
package com.adobe.dps.viewer.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.SignInOperation;

/**
 * Shown while a sign-in runs. Cancelling it cancels the sign-in. The sign-in dialog that started
 * it sets itself again through setAuthFragment when it is recreated.
 */
public class AuthProgressDialog extends DialogFragment
{
    /**
     * Null until setAuthFragment runs; while null, a cancel just closes the dialog.
     */
    private NativeAuthenticationFragment _authFragment = null;

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Touches outside do not cancel, so only Back reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (_authFragment != null) {
            Operation<?> operation = _authFragment._authenticationModel.getCurrentStateChangingOperation();
            // A current sign-out is not cancelled here.
            if (operation instanceof SignInOperation) {
                operation.cancel();
            }
            _authFragment.cleanupAfterDialog();
        }
    }
}
