/*
 * Shows a full-screen translucent paywall dialog for one collection and closes it on its own once
 * the user signs in or gains an entitlement that covers that collection. showDialog passes only
 * the collection id in the arguments. onAttach injects the services, and onCreateDialog loads the
 * collection, builds the paywall view and subscribes two handlers, which onDestroyView
 * unsubscribes. The handlers read _collection and the injected models, so they rely on
 * onCreateDialog having run.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A DialogFragment which shows a Paywall UI for a given Collection.  The Collection being
 * shown must be provided as a dialog Bundle argument with the key {@code collectionId}.
 */
public class PaywallDialogFragment extends DialogFragment
{
    private Collection _collection = null;
    private PaywallView _paywallView = null;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ViewFactory _viewFactory;

    /**
     * Displays the Paywall dialog to show offers for Collection.
     *
     * @param activity Activity to which the Fragment will be attached.
     * @param collection Collection Fragment should display for.
     */
    public static void showDialog(Activity activity, Collection collection)
    {
        // When the activity is null, both static methods do nothing.
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        // The tag lookup stops a second dialog from being added while one is showing. Running the
        // pending transactions right after show commits the fragment at once, so a back-to-back
        // call finds the tag and returns. collection must be non-null because its id is read.
        if(fragmentManager != null && fragmentManager.findFragmentByTag("PaywallDialog") == null) {
            PaywallDialogFragment paywallDialogFragment = new PaywallDialogFragment();

            Bundle args = new Bundle();
            args.putString("collectionId", collection.getId());
            // Only the id is stored, so a dialog that the system recreates reloads the collection
            // from the database in onCreateDialog.
            paywallDialogFragment.setArguments(args);

            // Show the dialog.
            paywallDialogFragment.show(fragmentManager, "PaywallDialog");

            // Force it to show now.
            fragmentManager.executePendingTransactions();
        }

    }

    /**
     * Dismisses the Paywall dialog.
     *
     * @param activity activity to which the Paywall Dialog has been associated.
     */
    public static void dismissDialog(Activity activity)
    {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        if(fragmentManager != null) {
            DialogFragment paywallDialogFragment = (DialogFragment)fragmentManager.findFragmentByTag("PaywallDialog");

            // dismiss is called only when a dialog with the tag is present; otherwise nothing
            // happens.
            if(paywallDialogFragment != null)
                paywallDialogFragment.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Injecting here fills the four @Inject fields before onCreateDialog reads them, since
        // attachment comes first in the fragment lifecycle.
        super.onAttach(activity);

        ((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        // A missing bundle raises IllegalArgumentException, while a bundle without the id raises
        // IllegalStateException.
        if(args == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        String collectionId = args.getString("collectionId");

        if(collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        _collection = _databaseUtils.getCollection(collectionId);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // These subscriptions pair with the removals in onDestroyView. Both handlers are final
        // fields, so the same objects are added and later removed.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        _paywallView.updateAuthenticationState();
        dialog.setContentView(_paywallView);
        // ADJUST_PAN pans the window to keep a focused field above the soft keyboard instead of
        // resizing the layout. A tap outside the dialog cancels it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    /**
     * Dismisses the dialog when a change to "isSignedIn" arrives and the model now reports the
     * user as signed in; a sign-out change leaves it open. dismissAllowingStateLoss lets this run
     * even after the activity has saved its state.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> eventData) {
            for (PropertyChange<AuthenticationModel> propertyChange : eventData) {
                if (propertyChange.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                    PaywallDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        }
    };
    
    /**
     * Dismisses when any changed entitlement id is one of the collection's product ids. For
     * example, eventData ["p1","p2"] against product ids ["p2"] shares "p2", so disjoint is false
     * and the dialog closes. The null check covers events that arrive before the collection is
     * loaded.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> eventData) {
            if (_collection != null && !Collections.disjoint(eventData, _collection.getProductIds()))
                PaywallDialogFragment.this.dismissAllowingStateLoss();
        }
    };

}
