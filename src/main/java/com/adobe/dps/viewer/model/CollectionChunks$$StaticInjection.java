/*
 * Sets the static SignalFactory that every CollectionChunks constructor calls. attach requests the
 * binding by type name, then inject stores its value in the shared static field; inject must run
 * before any instance is built.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection adapter that injects the SignalFactory of CollectionChunks.
 */
public final class CollectionChunks$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", CollectionChunks.class, CollectionChunks$$StaticInjection.class.getClassLoader());
    }

    @Override
    public void inject() {
        CollectionChunks._signalFactory = _signalFactory.get();
    }
}
