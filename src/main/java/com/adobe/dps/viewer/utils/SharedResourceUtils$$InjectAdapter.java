/*
 * Dagger binding that builds SharedResourceUtils through its constructor: attach looks up the
 * SettingsService binding, getDependencies reports it as a constructor dependency, and get passes
 * its current value into a new instance. attach must run before get, since settingsService is null
 * until then.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.adobe.dps.viewer.utils.SharedResourceUtils}.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils>
        implements Provider<SharedResourceUtils> {

    // Constructor dependency.
    private Binding<SettingsService> settingsService;

    public SharedResourceUtils$$InjectAdapter() {
        // Registers both the provide key and the members key; the true flag marks the binding as
        // singleton, matching the class annotation.
        super("com.adobe.dps.viewer.utils.SharedResourceUtils", "members/com.adobe.dps.viewer.utils.SharedResourceUtils", true, SharedResourceUtils.class);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", SharedResourceUtils.class, SharedResourceUtils$$InjectAdapter.class.getClassLoader());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(settingsService);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public SharedResourceUtils get() {
        return new SharedResourceUtils(settingsService.get());
    }
}
