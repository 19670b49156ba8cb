/*
 * Supplies DatabaseUtils instances to the Dagger object graph under its class-name key, creating
 * each one through the no-argument constructor with no fields to inject.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils> implements Provider<DatabaseUtils> {
    public DatabaseUtils$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.DatabaseUtils", "members/com.adobe.dps.viewer.utils.DatabaseUtils", true, DatabaseUtils.class);
    }

    @Override
    public DatabaseUtils get() {
        return new DatabaseUtils();
    }
}
