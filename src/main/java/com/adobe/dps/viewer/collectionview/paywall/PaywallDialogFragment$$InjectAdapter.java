/*
 * Supplies PaywallDialogFragment instances and fills their four injected fields for a Dagger
 * object graph. attach resolves one binding per dependency from the Linker by its type key, and
 * getDependencies reports those bindings so the graph can link them first. injectMembers then
 * copies each binding's current value into the fragment's package-private field. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects dependencies declared by the PaywallDialogFragment.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
        implements Provider<PaywallDialogFragment>, MembersInjector<PaywallDialogFragment> {

    /**
     * Each field holds the linked binding for one injected field of the fragment; attach sets it
     * and injectMembers reads it.
     */
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<ViewFactory> _viewFactory;

    public PaywallDialogFragment$$InjectAdapter()
    {
        // The first key lets the graph provide the fragment itself, and the second key, prefixed
        // with "members/", lets it inject an existing instance. The false flag leaves the binding
        // unscoped.
        super("com.adobe.dps.viewer.collectionview.paywall.PaywallDialogFragment", "members/com.adobe.dps.viewer.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", PaywallDialogFragment.class, PaywallDialogFragment$$InjectAdapter.class.getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", PaywallDialogFragment.class, PaywallDialogFragment$$InjectAdapter.class.getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", PaywallDialogFragment.class, PaywallDialogFragment$$InjectAdapter.class.getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PaywallDialogFragment.class, PaywallDialogFragment$$InjectAdapter.class.getClassLoader());
    }

    /**
     * All four bindings go into the members set and none into getBindings, because the fragment is
     * built with its no-argument constructor and takes no constructor dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PaywallDialogFragment get()
    {
        // Builds a fresh fragment on every call and injects it before returning it.
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PaywallDialogFragment object)
    {
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }

}
