/*
 * Dagger binding that constructs OperationManager. attach resolves bindings for its four
 * constructor dependencies by key, and getDependencies reports them to the graph. get builds a
 * manager from their current values.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.utils.ActivityLifecycleService;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.TimeUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter
        extends Binding<OperationManager> implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;
    private Binding<NetworkUtils> networkUtils;
    private Binding<ActivityLifecycleService> activityLifecycleService;
    private Binding<TimeUtils> timeUtils;

    public OperationManager$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching the @Singleton annotation
        // on OperationManager.
        super("com.adobe.dps.viewer.operation.OperationManager", "members/com.adobe.dps.viewer.operation.OperationManager", true, OperationManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each dependency is requested by its fully qualified class name, with OperationManager
        // named as the requirer; the cast is unchecked because the linker returns untyped
        // bindings.
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dps.viewer.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
        timeUtils = (Binding<TimeUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.TimeUtils", OperationManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into getBindings and none into injectMembersBindings, because the
        // dependencies arrive through the constructor and no fields are injected.
        getBindings.add(executor);
        getBindings.add(networkUtils);
        getBindings.add(activityLifecycleService);
        getBindings.add(timeUtils);
    }

    @Override
    public OperationManager get() {
        // Valid only after attach has filled the four bindings; each call constructs a new
        // manager.
        return new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
    }
}
