package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.SignInOperation;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

/**
 * Runs the sign-in for the sign-in dialog: it starts the model's sign-in operation with the
 * dialog's ID and password and follows it while attached. When it ends, the progress dialog goes
 * away, and the sign-in dialog closes on success or shows the error.
 */
public class AuthenticationHandler
{
    private final NativeAuthenticationFragment _fragment;
    private final AuthenticationModel _authenticationModel;
    private final ThreadUtils _threadUtils;

    /**
     * The sign-in being followed, or null while detached. Read and written on the UI thread.
     */
    private SignInOperation _operation = null;

    AuthenticationHandler(NativeAuthenticationFragment fragment, AuthenticationModel authenticationModel, ThreadUtils threadUtils) {
        _fragment = fragment;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
    }

    public void handleAuthentication() {
        if (_fragment.isReadyToStartAuthentication()) {
            _fragment.showProgressDialog();
            follow(_authenticationModel.signIn(_fragment.getAuthId(), _fragment.getPassword()));
        }
    }

    /**
     * Follows the model's sign-in, if one is running.
     */
    public void attach() {
        Operation<?> operation = _authenticationModel.getCurrentStateChangingOperation();
        if (operation instanceof SignInOperation) {
            follow((SignInOperation) operation);
        }
    }

    public void detach() {
        if (_operation != null) {
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
            _operation = null;
        }
    }

    /**
     * Closes the sign-in dialog once signed in. Otherwise shows why the given sign-in failed; a
     * null operation (one that ended while nothing followed it) shows nothing.
     */
    public void respondToAuthentication(SignInOperation operation) {
        if (_authenticationModel.isSignedIn()) {
            _fragment.dismissAllowingStateLoss();
        } else if (operation != null) {
            String errorMessage = null;
            Throwable throwable = operation.getThrowable();
            if (throwable instanceof EntitlementException) {
                errorMessage = ((EntitlementException) throwable).getUserFacingErrorMessage();
            }
            if (errorMessage == null) {
                errorMessage = _fragment.getString(R.string.authenticationFailedNotTemporary);
            }
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign in failed: %s", errorMessage);
            _fragment.showTransientError(errorMessage);
        }
    }

    private void follow(SignInOperation operation) {
        detach();
        _operation = operation;
        operation.getStateChangeSignal().add(_stateChangeHandler);
        // It may have ended before the handler was added.
        respondIfDone(operation);
    }

    private void respondIfDone(SignInOperation operation) {
        if (operation == _operation && operation.isDone()) {
            // Dismissing the progress dialog detaches this handler.
            _fragment.dismissProgressDialog();
            respondToAuthentication(operation);
        }
    }

    private final Signal.Handler<Operation<Void>> _stateChangeHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (operation instanceof SignInOperation) {
                        respondIfDone((SignInOperation) operation);
                    }
                }
            });
        }
    };
}
