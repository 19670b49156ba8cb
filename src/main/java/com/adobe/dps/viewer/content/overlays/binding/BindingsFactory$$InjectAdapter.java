/*
 * Lets Dagger provide BindingsFactory, built in get through its public no-argument constructor.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Defines how to inject an instance of {@code com.adobe.dps.viewer.content.overlays.binding.BindingsFactory}.
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {
    public BindingsFactory$$InjectAdapter() {
        // The true flag marks this binding as a singleton, so Dagger keeps one instance, matching
        // the @Singleton annotation.
        super("com.adobe.dps.viewer.content.overlays.binding.BindingsFactory", "members/com.adobe.dps.viewer.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
    }

    @Override
    public BindingsFactory get() {
        return new BindingsFactory();
    }
}
