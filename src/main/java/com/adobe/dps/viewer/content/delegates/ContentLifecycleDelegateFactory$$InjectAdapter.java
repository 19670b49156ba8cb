/*
 * Dagger binding that supplies the factory through Provider, constructing a new instance on each
 * get call.
 */
package com.adobe.dps.viewer.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
        implements Provider<ContentLifecycleDelegateFactory> {


    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        super("com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory", "members/com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentLifecycleDelegateFactory get() {
        return new ContentLifecycleDelegateFactory();
    }
}
