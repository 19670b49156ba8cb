/*
 * Dagger binding that provides StorageLocationFactory by calling its no-argument constructor; it
 * has no dependencies, so no attach step is needed.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.adobe.dps.viewer.utils.StorageLocationFactory}.
 */

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
        implements Provider<StorageLocationFactory> {


    public StorageLocationFactory$$InjectAdapter() {
        // The true flag marks it singleton, matching the class annotation.
        super("com.adobe.dps.viewer.utils.StorageLocationFactory", "members/com.adobe.dps.viewer.utils.StorageLocationFactory", true, StorageLocationFactory.class);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public StorageLocationFactory get() {
        return new StorageLocationFactory();
    }

}
