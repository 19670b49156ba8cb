package com.adobe.dps.viewer.auth;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches one field of the sign-in dialog and clears the error it was made for once the user
 * edits that field.
 */
public class ErrorClearingTextWatcher implements TextWatcher
{
    private final NativeAuthenticationFragment _fragment;
    private final int _fieldId;
    private final String _errorText;

    public ErrorClearingTextWatcher(NativeAuthenticationFragment fragment, int fieldId, String errorText) {
        _fragment = fragment;
        _fieldId = fieldId;
        _errorText = errorText;
    }

    public String getErrorText() {
        return _errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        _fragment.clearTransientError(_fieldId, this, _errorText);
    }
}
