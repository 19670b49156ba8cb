/*
 * Supplies StreamFactory to the Dagger graph under its class-name key; get returns a new instance
 * from the no-argument constructor, with no fields to inject.
 */
package com.adobe.dps.viewer.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory>
{
    public StreamFactory$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.factories.StreamFactory", "members/com.adobe.dps.viewer.utils.factories.StreamFactory", true, StreamFactory.class);
    }
    
    public StreamFactory get() {
        return new StreamFactory();
    }
}
