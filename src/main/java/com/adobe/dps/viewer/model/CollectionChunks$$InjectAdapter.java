/*
 * Fills the injected fields of an existing CollectionChunks instance within the Dagger object
 * graph. attach must run first. It asks the Linker for one binding per dependency, keyed by the
 * fully qualified type name, with CollectionChunks named as the class that needs it.
 * getDependencies then reports those eight bindings so the graph can link them. injectMembers
 * reads each binding's value into the matching field of the instance.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the member dependencies of CollectionChunks.
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {

    /**
     * All eight binding fields stay null until attach runs, so attach has to precede both
     * getDependencies and injectMembers.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntitlementHelper> _entitlementHelper;

    public CollectionChunks$$InjectAdapter() {
        // Passes no provide key and only a members key, so this binding injects the fields of an
        // instance created elsewhere rather than constructing one; false marks it as not a
        // singleton.
        super(null, "members/com.adobe.dps.viewer.model.CollectionChunks", false, CollectionChunks.class);
    }

    /**
     * Get references to objects that are going to be injected into the object managed by this adapter
     */
    @Override
    public void attach(final Linker linker) {
        // The cast is unchecked because the linker returns an untyped binding; only the key string
        // decides which type the binding resolves to.
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExceptionUtils", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", CollectionChunks.class, CollectionChunks$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Register the bindings needed to inject the members
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because
        // these values are assigned to fields rather than passed to a constructor.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(_entitlementHelper);
    }


    /**
     * Assign the references to the given instance
     */
    @Override
    public void injectMembers(final CollectionChunks content) {
        // Each field is set from its binding's get at the moment of injection. The fields must be
        // visible from this package for these assignments to compile.
        content._entityFactory = _entityFactory.get();
        content._httpUtils = _httpUtils.get();
        content._settingsService = _settingsService.get();
        content._entityParser = _entityParser.get();
        content._databaseUtils = _databaseUtils.get();
        content._exceptionUtils = _exceptionUtils.get();
        content._helper = _helper.get();
        content._entitlementHelper = _entitlementHelper.get();
    }
}
