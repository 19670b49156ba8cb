/*
 * Supplies StorageUtils instances to the Dagger object graph. attach looks up seven bindings by
 * key. get builds the object through its four-argument constructor from the first four bindings,
 * then injectMembers fills the three injected fields from the rest. getDependencies reports
 * constructor bindings and field bindings in separate sets. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a class's members.
 *
 * Note: do not use the constructor directly to instantiate this class.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements Provider<StorageUtils>, MembersInjector<StorageUtils> {
    private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<SignalFactory> signalFactory;
    private Binding<ActivityLifecycleService> activityLifecycleService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<StorageLocationFactory> _storageLocationFactory;

    public StorageUtils$$InjectAdapter() {
        // The first key is used when a whole StorageUtils is requested, the second when only its
        // fields are injected; true marks the binding as a singleton, matching the @Singleton
        // class.
        super("com.adobe.dps.viewer.utils.StorageUtils", "members/com.adobe.dps.viewer.utils.StorageUtils", true, StorageUtils.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, with StorageUtils named as the
        // requester and this adapter's class loader used for lookup.
        sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.adobe.dps.viewer.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
        backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
        signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.adobe.dps.viewer.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
        _storageLocationFactory = (Binding<StorageLocationFactory>)linker.requestBinding("com.adobe.dps.viewer.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go into the first set, which is needed to obtain an instance.
        getBindings.add(sharedPreferencesFactory);
        getBindings.add(backgroundExecutor);
        getBindings.add(signalFactory);
        getBindings.add(activityLifecycleService);
        // Field dependencies go into the second set, which is needed only for member injection.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_storageLocationFactory);
    }

    /**
     * Injects any {@literal @}Inject annotated fields in the given instance,
     * suitable for use when Dagger cannot supply an instance.
     */
    @Override
    public void injectMembers(StorageUtils object) {
        // Direct assignment works because the fields are package-visible and this adapter sits in
        // the same package.
        object._deviceUtils = _deviceUtils.get();
        object._fileUtils = _fileUtils.get();
        object._storageLocationFactory = _storageLocationFactory.get();
    }

    @Override
    public StorageUtils get() {
        // The constructor runs before injectMembers, so the three injected fields are still null
        // while it runs.
        StorageUtils result = new StorageUtils(sharedPreferencesFactory.get(), backgroundExecutor.get(), signalFactory.get(), activityLifecycleService.get());
        injectMembers(result);
        return result;
    }
}
