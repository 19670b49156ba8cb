/*
 * Wraps the injected AuthenticationProvider for the views: sign-in state questions go straight to
 * the provider, while signIn and signOut create operations through the OperationFactory and start
 * them on the background executor, reusing one of the same kind if it is already current. The
 * OperationOwner methods all pass through to a delegate, which tracks the current state-changing
 * operation that signIn, signOut and the sign-in views consult. A handler registered on the
 * provider at construction re-sends its property changes on this model's own signal under the
 * model's names.
 */
package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.operation.SignInOperation;
import com.adobe.dps.viewer.operation.SignOutOperation;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The reader's sign-in state as the views see it. It owns the sign-in and sign-out operations and
 * passes on the provider's changes as "isSignedIn" and "hasAuthentication".
 */
@Singleton
public class AuthenticationModel implements OperationOwner
{
    /**
     * Every read of the sign-in state goes to this provider; the model keeps no copy, so results
     * reflect the provider at the time of the call.
     */
    private final AuthenticationProvider _authenticationProvider;
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;

    /**
     * Held across the look-up, creation and start in signIn and signOut, so those steps of two
     * calls never interleave.
     */
    private final Object _operationLock = new Object();

    @Inject
    public AuthenticationModel(AuthenticationProvider authenticationProvider, OperationFactory operationFactory,
                               BackgroundExecutor executor, SignalFactory signalFactory)
    {
        _authenticationProvider = authenticationProvider;
        _operationFactory = operationFactory;
        _executor = executor;
        _changedSignal = signalFactory.createSignal();

        // This class never removes the handler, so the singleton model follows the provider for as
        // long as it lives.
        _authenticationProvider.getChangedSignal().add(_providerChangedHandler);
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }

    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Starts signing in, or returns the sign-in already running.
     */
    public SignInOperation signIn(String username, String password) {
        synchronized (_operationLock) {
            Operation<?> currentOp = getCurrentStateChangingOperation();
            // Only a running sign-in is reused, and its credentials are not compared: a second
            // call with other ones gets the first operation back. A current sign-out does not stop
            // this; a new sign-in is created and started.
            if (currentOp instanceof SignInOperation) {
                return (SignInOperation) currentOp;
            }
            SignInOperation newOp = _operationFactory.createSignIn(this, username, password);
            startOperation(newOp);
            return newOp;
        }
    }

    /**
     * Starts signing out, or returns the sign-out already running.
     */
    public SignOutOperation signOut() {
        synchronized (_operationLock) {
            Operation<?> currentOp = getCurrentStateChangingOperation();
            // Likewise, a current sign-in does not block a new sign-out.
            if (currentOp instanceof SignOutOperation) {
                return (SignOutOperation) currentOp;
            }
            SignOutOperation newOp = _operationFactory.createSignOut(this);
            startOperation(newOp);
            return newOp;
        }
    }

    private void startOperation(Operation<?> operation) {
        try {
            // The operation runs on the background executor; callers follow the result through the
            // returned operation.
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            // The exception is only logged; signIn or signOut still return the operation to the
            // caller.
            DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
        }
    }

    /**
     * Also read by AuthenticationHandler.attach and AuthProgressDialog.onCancel to find a running
     * sign-in.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Renames the provider's changes to the model's property names. Other changes are not passed
     * on.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _providerChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            String propertyName = null;
            // For example, "isAuthenticated" becomes "isSignedIn"; "authTokenChanged" leaves the
            // name null and the change is dropped.
            if ("isAuthenticated".equals(change.getPropertyName())) {
                propertyName = "isSignedIn";
            } else if ("isAuthenticationEnabled".equals(change.getPropertyName())) {
                propertyName = "hasAuthentication";
            }

            if (propertyName != null) {
                // The old and new values and the origin are kept; only the source becomes this
                // model, wrapped in a list.
                _changedSignal.dispatch(PropertyChange.<AuthenticationModel>createList(AuthenticationModel.this,
                        propertyName, change.getOldValue(), change.getNewValue(), change.getOrigin()));
            }
        }
    };
}
