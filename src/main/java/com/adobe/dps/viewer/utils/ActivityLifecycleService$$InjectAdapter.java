/*
 * Lets Dagger build the ActivityLifecycleService singleton through constructor injection. attach
 * resolves the MainApplication and SignalFactory bindings, getDependencies lists them as
 * dependencies of get, and get passes their values into the service constructor. There is no
 * members-injection step because the service receives everything through its constructor. attach
 * must run before get, since both binding fields are null until then.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService>
{
    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.ActivityLifecycleService",
                "members/com.adobe.dps.viewer.utils.ActivityLifecycleService",
                true,
                ActivityLifecycleService.class);
    }

    @Override
    public void attach(Linker linker) {
        app = (Binding<MainApplication>)linker.requestBinding(
                "com.adobe.dps.viewer.MainApplication",
                ActivityLifecycleService.class,
                ActivityLifecycleService$$InjectAdapter.class.getClassLoader());
        signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "com.adobe.dps.viewer.signal.SignalFactory",
                ActivityLifecycleService.class,
                ActivityLifecycleService$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        // Both go into getBindings, not injectMembersBindings, because they are constructor
        // arguments.
        getBindings.add(this.app);
        getBindings.add(this.signalFactory);
    }

    @Override
    public ActivityLifecycleService get() {
        ActivityLifecycleService subject = new ActivityLifecycleService(app.get(), signalFactory.get());
        return subject;
    }
}
