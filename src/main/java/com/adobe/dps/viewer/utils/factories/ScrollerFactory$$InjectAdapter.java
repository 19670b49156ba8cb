/*
 * Supplies ScrollerFactory to the Dagger graph under its class-name key; get calls the no-argument
 * constructor and injects nothing, as the class has no injected fields.
 */
package com.adobe.dps.viewer.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory>
{
    public ScrollerFactory$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.factories.ScrollerFactory", "members/com.adobe.dps.viewer.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }
    
    public ScrollerFactory get() {
        return new ScrollerFactory();
    }
}
