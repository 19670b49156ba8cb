/*
 * Supplies DpsGestureListener instances to a Dagger object graph. attach resolves the Context
 * binding, getDependencies reports it, and get builds the listener from the resolved context, so
 * attach must run before get.
 */
package com.adobe.dps.viewer.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DpsGestureListener}
 */
public final class DpsGestureListener$$InjectAdapter extends Binding<DpsGestureListener> implements Provider<DpsGestureListener> {
    private Binding<Context> context;

    public DpsGestureListener$$InjectAdapter() {
        // The two keys name the type for provision and for members injection, and true marks the
        // binding as a singleton, matching the class's @Singleton.
        super("com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener", "members/com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener", true, DpsGestureListener.class);
    }

    @Override 
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureListener.class, DpsGestureListener$$InjectAdapter.class.getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override 
    public DpsGestureListener get() {
        return new DpsGestureListener(context.get());
    }

}
