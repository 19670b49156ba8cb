/*
 * Shows a sign-in dialog that collects an ID and a password, styles itself from the chrome
 * customization, and passes sign-in requests to an AuthenticationHandler created for it. The
 * constructor injects its services from the application graph. Field errors appear in one shared
 * error text view. A transient error also registers an ErrorClearingTextWatcher per field in
 * _viewsWithTextWatchers, and the watchers' messages are saved on rotation and re-added on
 * creation. A separate progress dialog, found by the tag "AuthProgressDialog", covers a running
 * sign-in, and _progressDialogShowing survives recreation so onResume can either reattach the
 * handler or wrap up. onCreateDialog must run before any method that reads _view or _handler.
 */
package com.adobe.dps.viewer.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.articlemodel.parser.OverlayType;
import com.adobe.dps.viewer.chrome.ChromeAlertDialog;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.controller.HudViewController;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.SignInOperation;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class NativeAuthenticationFragment extends DialogFragment {
    /**
     * These fields are filled by the inject call in the constructor, so they are ready before any
     * lifecycle method runs.
     */
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject SettingsService _settingsService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * This view is inflated in onCreateDialog. Every findViewById lookup in this class goes
     * through it, so getAuthId, showError, onResume and the rest need onCreateDialog to have run
     * first.
     */
    private View _view = null;

    /**
     * Maps an EditText id to the single ErrorClearingTextWatcher currently registered for it. The
     * capacity of 2 matches the two fields, ID and password, that receive watchers.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * Set when the progress dialog is shown or restored from saved state, and cleared by
     * cleanupAfterDialog. It decides whether onSaveInstanceState stores the flag and whether
     * onResume looks up the progress dialog.
     */
    private boolean _progressDialogShowing = false;

    /**
     * A new handler is created in every onCreateDialog. onResume attaches it, and onPause and
     * cleanupAfterDialog detach it.
     */
    private AuthenticationHandler _handler = null;

    /**
     * Both fields are set by connectWebLink and stay null when their link is hidden. The click
     * listeners read them, and a listener is only attached when its URL parsed with a scheme.
     */
    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    public NativeAuthenticationFragment() {
        super();
        // Injecting in the constructor also covers the case where the system re-creates the
        // fragment from saved state, because that path goes through this no-argument constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public static void showAuthenticationDialog(Activity callingActivity)
    {
        // A null activity or a missing fragment manager makes this call do nothing. The
        // "AuthDialog" tag check stops a second dialog from stacking on an open one.
        // executePendingTransactions makes the show happen now, so an immediate repeat call
        // already finds the tag.
        FragmentManager fm = (callingActivity == null) ? null : callingActivity.getFragmentManager();
        if(fm != null && fm.findFragmentByTag("AuthDialog") == null) {
            new NativeAuthenticationFragment().show(fm, "AuthDialog");
            fm.executePendingTransactions();
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The SETTINGS style describes the dialog frame. It may be null, in which case the window
        // keeps its default background.
        ChromeStyleDescriptor alertStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), alertStyle, _fontUtils);
        builder.setTitle(R.string.authenticationDialogTitle);

        // The handler is created before the view so that the sign-in listeners and onResume always
        // have one to call.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

        // customizeDialog looks up children of _view, so it must follow inflation.
        customizeDialog();

        Button signInButton = (Button) _view.findViewById(R.id.auth_button_positive);
        signInButton.setOnClickListener(_signInButtonClickListener);

        EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_edit_password);
        // Pressing Done on the keyboard in the password field starts sign-in, just as the button
        // does.
        passwordEditText.setOnEditorActionListener(_doneButtonHandler);

        // connectWebLink hides a link and returns null when its URL is null or has no scheme.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

        // savedInstanceState is non-null only when the fragment is re-created. Watchers are
        // restored for fields whose error was showing, and the progress flag is restored so
        // onResume knows to look for the progress dialog.
        if(savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);

            if(savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);
        Dialog dialog =  builder.create();
        // The window background is painted in the same color that customizeDialog gives the
        // content view, so the dialog frame matches its content.
        if (alertStyle != null && alertStyle.backgroundColor != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(alertStyle.backgroundColor));
        }
        // ADJUST_PAN moves the window up instead of resizing it when the keyboard opens, which
        // keeps the focused field visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Applies two style descriptors. SETTINGS colors the prompt, the error text, the sign-in
     * button and the two link buttons, while SIGN_IN styles the ID and password fields. Nothing is
     * styled unless both descriptors exist, and each property is applied only when it is non-null,
     * so any missing value keeps the layout default.
     */
    private void customizeDialog()
    {

        ChromeStyleDescriptor authenticationStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor alertStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        if (authenticationStyle != null && alertStyle != null)
        {
            TextView promptTextView = (TextView) _view.findViewById(R.id.auth_text_prompt);
            EditText authIDView = (EditText) _view.findViewById(R.id.auth_edit_id);
            EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_edit_password);
            Button signInButton = (Button) _view.findViewById(R.id.auth_button_positive);
            Button forgotPasswordButton = (Button) _view.findViewById(R.id.auth_forgot_password);
            Button createAccountButton = (Button) _view.findViewById(R.id.auth_create_account);
            TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

            if (alertStyle.backgroundColor != null)
            {
                _view.setBackgroundColor(alertStyle.backgroundColor);
            }
            if(alertStyle.fontColor != null)
            {
                promptTextView.setTextColor(alertStyle.fontColor);
                errorTextView.setTextColor(alertStyle.fontColor);
            }
            if(alertStyle.fontColorHighlighted != null)
            {
                signInButton.setTextColor(alertStyle.fontColorHighlighted);
            }

            if(alertStyle.fontFaceHighlighted != null)
            {
                Typeface font = _fontUtils.getFontFace(alertStyle.fontFaceHighlighted);
                signInButton.setTypeface(font);
            }

            if(alertStyle.hyperlinkFontColor != null)
            {
                forgotPasswordButton.setTextColor(alertStyle.hyperlinkFontColor);
                createAccountButton.setTextColor(alertStyle.hyperlinkFontColor);
            }
            if(alertStyle.fontFace != null)
            {
                promptTextView.setTypeface(_fontUtils.getFontFace(alertStyle.fontFace));
                errorTextView.setTypeface(_fontUtils.getFontFace(alertStyle.fontFace));
            }
            if(alertStyle.hyperlinkFontFace != null)
            {
                forgotPasswordButton.setTypeface(_fontUtils.getFontFace(alertStyle.hyperlinkFontFace));
                createAccountButton.setTypeface(_fontUtils.getFontFace(alertStyle.hyperlinkFontFace));
            }
            if(alertStyle.primaryColor != null)
            {
                signInButton.setBackgroundColor(alertStyle.primaryColor);
            }
            if(alertStyle.primaryOpacity != null)
            {
                signInButton.setAlpha(alertStyle.primaryOpacity);
            }
            if(alertStyle.fontSize != null)
            {
                signInButton.setTextSize(alertStyle.fontSize);
                forgotPasswordButton.setTextSize(alertStyle.fontSize);
                createAccountButton.setTextSize(alertStyle.fontSize);
                promptTextView.setTextSize(alertStyle.fontSize);
                errorTextView.setTextSize(alertStyle.fontSize);
            }
            // Choosing the field background: if the sign-in and dialog backgrounds are equal and a
            // primary color exists, the fields keep their background drawable tinted with the
            // primary color. SRC_IN keeps the drawable's shape and replaces its color. For
            // example, with white on both and a blue primary, the fields are tinted blue. With
            // white versus grey, the fields are filled grey. With no sign-in background but a blue
            // primary, the fields are tinted blue.
            if (authenticationStyle.backgroundColor != null && alertStyle.backgroundColor != null && alertStyle.backgroundColor.equals(authenticationStyle.backgroundColor))
            {
                if(authenticationStyle.primaryColor != null)
                {
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(authenticationStyle.primaryColor, PorterDuff.Mode.SRC_IN);
                    authIDView.getBackground().setColorFilter(filter);
                    passwordEditText.getBackground().setColorFilter(filter);
                }
                else
                {
                    authIDView.setBackgroundColor(authenticationStyle.backgroundColor);
                    passwordEditText.setBackgroundColor(authenticationStyle.backgroundColor);
                }

            }
            else if(authenticationStyle.backgroundColor != null)
            {
                authIDView.setBackgroundColor(authenticationStyle.backgroundColor);
                passwordEditText.setBackgroundColor(authenticationStyle.backgroundColor);
            }
            else if(authenticationStyle.primaryColor != null)
            {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(authenticationStyle.primaryColor, PorterDuff.Mode.SRC_IN);
                authIDView.getBackground().setColorFilter(filter);
                passwordEditText.getBackground().setColorFilter(filter);
            }
            if(authenticationStyle.fontColor != null)
            {
                authIDView.setTextColor(authenticationStyle.fontColor);
                passwordEditText.setTextColor(authenticationStyle.fontColor);
            }
            // The highlighted font color is used for the fields' hint text, not their typed text.
            if(authenticationStyle.fontColorHighlighted != null)
            {
                authIDView.setHintTextColor(authenticationStyle.fontColorHighlighted);
                passwordEditText.setHintTextColor(authenticationStyle.fontColorHighlighted);
            }

            if(authenticationStyle.fontFace != null)
            {
                authIDView.setTypeface(_fontUtils.getFontFace(authenticationStyle.fontFace));
                passwordEditText.setTypeface(_fontUtils.getFontFace(authenticationStyle.fontFace));
            }
            if(authenticationStyle.fontFace != null)
            {
                authIDView.setTypeface(_fontUtils.getFontFace(authenticationStyle.fontFace));
                passwordEditText.setTypeface(_fontUtils.getFontFace(authenticationStyle.fontFace));
            }
            if(authenticationStyle.fontSize != null)
            {
                authIDView.setTextSize(authenticationStyle.fontSize);
                passwordEditText.setTextSize(authenticationStyle.fontSize);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The network is re-checked each time the dialog returns, so the offline message appears
        // or clears to match the current state.
        validateNetwork();

        EditText authIdEditText = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Each field is validated when it loses focus, and a failure shows a transient error tied
        // to that field.
        authIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        EditText passwordEditText = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // After recreation, the progress dialog is given a reference to this new fragment
        // instance. If the current state-changing operation is a SignInOperation that has not
        // FAILED, the handler is reattached to keep following it. Otherwise the progress dialog is
        // dismissed and the handler's respondToAuthentication is called with null.
        if(_progressDialogShowing)
        {
            AuthProgressDialog inProgressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            inProgressDialog.setAuthFragment(this);
            Operation stateChangingOperation = _authenticationModel.getCurrentStateChangingOperation();
            if(stateChangingOperation instanceof SignInOperation && stateChangingOperation.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each watcher's error text is stored under the string form of its view id.
        // restoreTextWatcher reads the same key, so the two must stay in step.
        for(int i = 0; i < _viewsWithTextWatchers.size(); ++i) {
            int viewId = _viewsWithTextWatchers.keyAt(i);
            String errorText = _viewsWithTextWatchers.get(viewId).getErrorText();
            outState.putString(Integer.toString(viewId), errorText);
        }

        // Only true is ever written, because a missing key reads as false on restore.
        if(_progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the attach in onResume, so the handler is disconnected while the
        // fragment is paused.
        _handler.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Activity ownerActivity = getActivity();

        // The instanceof check also filters out a null activity. The HUD is reset only when the
        // host is a CollectionActivity that has a controller.
        if(ownerActivity instanceof CollectionActivity) {
            CollectionActivity collectionActivity = (CollectionActivity) ownerActivity;
            HudViewController hudController = collectionActivity.getHudViewController();
            if(hudController != null) {
                hudController.resetState();
            }
        }
    }

    /**
     * Both getters return the raw field text with no trimming.
     */
    public String getAuthId() {
        return ((EditText) _view.findViewById(R.id.auth_edit_id)).getText().toString();
    }

    public String getPassword() {
        return ((EditText) _view.findViewById(R.id.auth_edit_password)).getText().toString();
    }

    /**
     * Only one message can show at a time. The message is written only when the error view is
     * empty, and the method returns whether it was written. Callers such as showTransientError use
     * that result so watchers are only added for a message that is actually on screen.
     */
    public boolean showError(String errorMessage) {
        TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

        boolean errorDisplayed = true;

        if(errorTextView.getText() == null || errorTextView.getText().length() < 1) {
            errorTextView.setText(errorMessage);
        } else {
            errorDisplayed = false;
        }

        return errorDisplayed;
    }

    /**
     * Clears the view only when its current text equals the given message. This lets one check
     * withdraw its own message without erasing a different one.
     */
    public boolean clearError(String errorMessage) {
        TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

        boolean errorCleared = false;

        if(errorTextView.getText() != null && errorTextView.getText().equals(errorMessage)) {
            errorTextView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Clears whatever text is shown, whatever its source, and queues removal of every registered
     * watcher's listener. It returns false when the view was already empty.
     */
    public boolean clearError() {
        TextView errorTextView = (TextView) _view.findViewById(R.id.auth_error_text);

        boolean errorCleared = false;

        if(errorTextView.getText() != null && errorTextView.getText().length() > 0) {
            errorTextView.setText("");

            errorCleared = true;

            for(int i = 0; i < _viewsWithTextWatchers.size(); ++i) {
                int viewWithTextWatcherId = _viewsWithTextWatchers.keyAt(i);
                removeTextWatcher(viewWithTextWatcherId, _viewsWithTextWatchers.get(viewWithTextWatcherId));
            }
        }

        return errorCleared;
    }

    /**
     * Registers a watcher on both fields, so typing in either one can clear the message.
     */
    public void showTransientError(String errorMessage) {
        if(showError(errorMessage)) {
            addClearingTextWatcher(R.id.auth_edit_id, errorMessage);
            addClearingTextWatcher(R.id.auth_edit_password, errorMessage);
        }
    }

    /**
     * Registers a watcher only on the field that caused the error.
     */
    public void showTransientError(String errorMessage, int fieldHavingError) {
        if(showError(errorMessage)) {
            addClearingTextWatcher(fieldHavingError, errorMessage);
        }
    }

    /**
     * Acts only if the watcher's message is still the one displayed. For example, if message A was
     * cleared and message B is now shown, clearError(A) returns false and the watcher stays. On
     * success, both the map entry and the listener are removed.
     */
    public void clearTransientError(int fieldToRemoveErrorFrom, ErrorClearingTextWatcher textWatcher, String requiredErrorMessage) {
        if(clearError(requiredErrorMessage)) {
            _viewsWithTextWatchers.delete(fieldToRemoveErrorFrom);
            removeTextWatcher(fieldToRemoveErrorFrom, textWatcher);
        }
    }

    /**
     * A null or empty ID shows the bad-username message tied to the ID field. The method still
     * returns false when the message could not be shown because another error was already visible.
     */
    private boolean validateAuthIdInput() {
        boolean authIdIsValid = true;
        EditText authNameEditText = (EditText) _view.findViewById(R.id.auth_edit_id);
        String enteredName = authNameEditText.getText().toString();
        if (Strings.isNullOrEmpty(enteredName)) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
            authIdIsValid = false;
        }
        return authIdIsValid;
    }

    /**
     * An empty password returns false and shows the no-password message on the password field,
     * subject to the same one-message rule.
     */
    private boolean validatePasswordInput() {
        boolean validInput = false;
        String passwordText = getPassword();
        if (passwordText != null && passwordText.length() > 0) {
            validInput = true;
        }
        if (!validInput) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }
        return validInput;
    }

    /**
     * The offline message is shown without a watcher, so typing does not clear it. It goes away
     * only when a later check finds a connection and that exact message is still displayed.
     */
    private boolean validateNetwork() {
        final String noNetworkMessage = getResources().getString(R.string.authenticationNoNetwork);

        boolean currentlyOnline = _networkUtils.isOnline();

        if (!currentlyOnline) {
            showError(noNetworkMessage);
        } else {
            clearError(noNetworkMessage);
        }

        return currentlyOnline;
    }

    public boolean isReadyToStartAuthentication() {
        // The && operators stop at the first failure, so only one message is attempted. For
        // example, when offline with an empty ID, only the network message is tried and the field
        // checks never run.
        return (validateNetwork() && validateAuthIdInput() && validatePasswordInput());
    }

    /**
     * Setting the flag lets onSaveInstanceState record the running sign-in, so onResume can
     * reconnect the progress dialog after recreation.
     */
    public void showProgressDialog() {
        AuthProgressDialog inProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
        inProgressDialog.setAuthFragment(this);
        inProgressDialog.show(getFragmentManager(), "AuthProgressDialog");

        _progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", inProgressDialog.toString());
    }
    /**
     * dismissAllowingStateLoss lets the dialog close even after state has been saved.
     * cleanupAfterDialog runs even when no fragment manager or dialog is found.
     */
    public void dismissProgressDialog() {
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            DialogFragment progressDialog = (AuthProgressDialog) fm.findFragmentByTag("AuthProgressDialog");
            if(progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }

        cleanupAfterDialog();
    }

    /**
     * Detaches the handler and resets the flag, so a later onSaveInstanceState no longer records a
     * progress dialog.
     */
    public void cleanupAfterDialog() {
        _handler.detach();

        _progressDialogShowing = false;
    }

    /**
     * Only the ID and password fields are checked, because they are the only fields that receive
     * watchers.
     */
    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int viewId) {
        String errorText = savedInstanceState.getString(Integer.toString(viewId));
        if(errorText != null) {
            addClearingTextWatcher(viewId, errorText);
        }
    }

    private void addClearingTextWatcher(int fieldId, String errorText) {
        EditText field = (EditText) _view.findViewById(fieldId);
        addClearingTextWatcherToView(field, errorText);
    }

    /**
     * The new watcher is added before the old one is removed. The old removal is queued, so for a
     * short time both listeners are on the field. put then replaces the map entry, which leaves at
     * most one tracked watcher per field id.
     */
    private void addClearingTextWatcherToView(EditText field, String errorText) {
        ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, field.getId(), errorText);

        field.addTextChangedListener(textWatcher);

        ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(field.getId());
        if(oldTextWatcher != null) {
            removeTextWatcher(field.getId(), oldTextWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", field.getId(), errorText);

        }

        _viewsWithTextWatchers.put(field.getId(), textWatcher);
    }

    private void removeTextWatcher(int editTextId, ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Removal is posted to the view's queue, so it runs on the UI thread after the current
        // callback returns. This allows a removal to be requested from inside a text-change
        // callback.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());

            }
        });
    }

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both link listeners open their URL through the external intent handler with
            // APPLICATION as the overlay type.
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sign-in button and the keyboard Done action both call handleAuthentication on
            // the same handler.
            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler= new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Sign-in starts on the IME Done action or on an Enter key event, where event may be
            // null for IME actions. Returning false leaves the event to the default editor
            // handling as well.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            return false;
        }
    };

    /**
     * Checks the URL to see if its valid, attaches click handler if it is
     *
     * @param id          ID
     * @param urlString   URL as string
     * @param listener    Click Listener
     * @return the parsed URI, or null if the link was hidden
     */
    private Uri connectWebLink(int id, String urlString, View.OnClickListener listener) {
        TextView textView = (TextView) _view.findViewById(id);
        // A null string or one that parses without a scheme, such as a bare path with no "scheme:"
        // prefix, hides the link view with GONE. Its URL field then stays null and no listener is
        // attached.
        if (urlString != null) {
            Uri webLinkUri = Uri.parse(urlString);
            if (webLinkUri != null && webLinkUri.getScheme() != null) {
                textView.setOnClickListener(listener);
                return webLinkUri;
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
        return null;
    }
}
