/*
 * Dagger binding for StorageSelectorFragment that supplies it with four services: a background
 * executor, storage utilities, file utilities and a preferences service. Dagger first calls attach
 * to look up one binding per field through the Linker. It then calls getDependencies to report
 * those bindings so they can be linked. Only after that do get and injectMembers work. get builds
 * a fragment with its no-argument constructor and fills its fields from those bindings.
 */
package com.adobe.dps.viewer.library.settings;

import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.StorageUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects the @Inject annotated fields of StorageSelectorFragment.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
        implements Provider<StorageSelectorFragment>, MembersInjector<StorageSelectorFragment> {
    /**
     * Each binding is null until attach runs, and get or injectMembers would fail on a null
     * binding before then.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    public StorageSelectorFragment$$InjectAdapter() {
        // The first key is the provide key and the second is the members-injection key; the false
        // flag tells Dagger that each request may receive a new instance rather than a shared
        // singleton.
        super("com.adobe.dps.viewer.library.settings.StorageSelectorFragment", "members/com.adobe.dps.viewer.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup is keyed by the fully qualified type name, with the fragment class passed as
        // the requester so that a binding that can't be found is reported against it.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every field binding goes into the members-injection set; the get set stays empty because
        // the fragment's constructor takes no arguments.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public StorageSelectorFragment get() {
        // The fragment is created with its public no-argument constructor, and the four fields are
        // then set through injectMembers.
        StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(StorageSelectorFragment object) {
        // Each get call asks the linked binding for a value, so whether the same instance is
        // shared depends on how that dependency is bound.
        object._executor = _executor.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._preferencesService = _preferencesService.get();
    }
}
