/*
 * Builds PinCollectionDialogFragment instances and fills their pin manager, background executor
 * and database fields for a Dagger object graph. attach looks up the three bindings from the
 * Linker, and getDependencies reports them for linking. injectMembers assigns each binding's value
 * to the matching field, so attach has to run first.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects dependencies for the PinCollectionDialogFragment.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment>
        implements Provider<PinCollectionDialogFragment>, MembersInjector<PinCollectionDialogFragment> {

    /**
     * These linked bindings stay null until attach runs, and injectMembers reads them.
     */
    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter()
    {
        // The "members/" key lets the graph inject an existing fragment as well as provide a new
        // one. The false flag leaves the binding unscoped.
        super("com.adobe.dps.viewer.collectionview.pinning.PinCollectionDialogFragment", "members/com.adobe.dps.viewer.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
    }
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, PinCollectionDialogFragment$$InjectAdapter.class.getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, PinCollectionDialogFragment$$InjectAdapter.class.getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PinCollectionDialogFragment.class, PinCollectionDialogFragment$$InjectAdapter.class.getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only members bindings are listed, because the fragment is built with its no-argument
        // constructor and takes no constructor dependencies.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
    }
    @Override
    public PinCollectionDialogFragment get()
    {
        // Every call creates a new fragment and injects it before returning it.
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(PinCollectionDialogFragment object)
    {
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
