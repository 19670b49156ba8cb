/*
 * Dagger members injector for StorageLocation: attach looks up the StorageUtils and FileUtils
 * bindings, getDependencies lists them as field dependencies, and injectMembers writes their
 * values into the package-visible fields of an existing instance.
 */
package com.adobe.dps.viewer.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.adobe.dps.viewer.utils.StorageLocation}.
 */

public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
        implements MembersInjector<StorageLocation> {

    // Injected Fields.
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // A null provide key means this binding cannot create StorageLocation instances; it only
        // fills fields of objects built elsewhere, and the false flag makes it non-singleton.
        super(null, "members/com.adobe.dps.viewer.utils.StorageLocation", false, StorageLocation.class);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.StorageUtils", StorageLocation.class, StorageLocation$$InjectAdapter.class.getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", StorageLocation.class, StorageLocation$$InjectAdapter.class.getClassLoader());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(StorageLocation object) {
        // attach must have run first, or these bindings are still null.
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
