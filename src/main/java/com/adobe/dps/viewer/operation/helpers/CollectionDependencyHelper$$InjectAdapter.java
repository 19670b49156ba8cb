/*
 * Dagger binding that builds and fills a CollectionDependencyHelper. The Linker first calls
 * attach, which looks up one binding for each of the helper's seven injected fields.
 * getDependencies then reports those bindings so the graph can resolve them. get creates the
 * helper with its no-argument constructor and hands it to injectMembers, which copies each
 * binding's instance into the matching field. attach must run before get or injectMembers;
 * otherwise the binding fields are still null and dereferencing them throws NullPointerException.
 */
package com.adobe.dps.viewer.operation.helpers;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionDependencyHelper>} implementation which satisfies
 * JIT injections of that type, and handles injection of annotated fields and
 * methods for instances of that type.
 */
public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements Provider<CollectionDependencyHelper>, MembersInjector<CollectionDependencyHelper> {

    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<HttpUtils> _httpUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntitlementHelper> _entitlementHelper;

    /**
     * Creates a new binding to {@code CollectionDependencyHelper}.
     */
    public CollectionDependencyHelper$$InjectAdapter() {
        // The keys are the fully qualified class name, and the same name with the "members/"
        // prefix for member injection. The true flag marks this binding as a singleton, matching
        // the @Singleton annotation on the helper.
        super("com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper", "members/com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request is keyed by the dependency's fully qualified class name. It names the
        // helper class as the requester and passes this adapter's class loader for locating that
        // dependency's binding. The unchecked cast is why the method suppresses warnings.
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", CollectionDependencyHelper.class,
                CollectionDependencyHelper$$InjectAdapter.class.getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven dependencies are member-injection dependencies and none are provision
        // dependencies, because the helper's constructor takes no arguments and every dependency
        // arrives through a field.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_entitlementHelper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CollectionDependencyHelper get() {
        // The new instance has all dependency fields null until injectMembers returns, so it must
        // not be used before then.
        CollectionDependencyHelper result = new CollectionDependencyHelper();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(CollectionDependencyHelper object) {
        // The assignments write the helper's package-private fields directly, which only works
        // because this adapter lives in the same package. Each get() asks the bound provider for
        // an instance, so singleton dependencies yield the shared object.
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._entitlementService = _entitlementService.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
