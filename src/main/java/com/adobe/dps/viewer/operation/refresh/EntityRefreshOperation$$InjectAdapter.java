/*
 * Injects the seven service fields of EntityRefreshOperation and then the fields that Operation
 * declares. attach looks up each service in the linker by its type key. getDependencies publishes
 * those bindings so the graph can link them. injectMembers copies each binding's current value
 * into the target object and then chains to the Operation injector.
 */
package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for the {@link com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation}
 * implementations that provides members injection.
 * 
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation>
{
    /**
     * Each binding field stays null until attach runs, so injectMembers depends on attach having
     * been called first.
     */
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<LoggingService> _loggingService;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    /**
     * A members-only binding for Operation, used to continue injection up the class hierarchy
     * rather than to create an Operation.
     */
    private Binding<Operation> supertype;

    public EntityRefreshOperation$$InjectAdapter()
    {
        // The null provide key and the members-prefixed key make this a members-injection-only
        // binding. The false argument marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each request names the dependency by its fully qualified class name and passes this
        // class as the requester along with this class loader, so the linker can resolve the
        // binding and report which class needs it.
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", EntityRefreshOperation.class,
                EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("com.adobe.dps.viewer.operation.VersionedEntityMimeTypes",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader());
        // Only this request uses the members key and passes the two extra flags; it resolves the
        // injector for the fields Operation declares.
        supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation",
                EntityRefreshOperation.class, EntityRefreshOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings)
    {
        // Every binding, including the supertype one, goes into the field-binding set. The first
        // set is left unchanged.
        injectMembersFieldBindings.add(_httpUtils);
        injectMembersFieldBindings.add(_settingsService);
        injectMembersFieldBindings.add(_entityFactory);
        injectMembersFieldBindings.add(_loggingService);
        injectMembersFieldBindings.add(_versionedMimeTypes);
        injectMembersFieldBindings.add(_entitlementHelper);
        injectMembersFieldBindings.add(_entityParser);
        injectMembersFieldBindings.add(supertype);
    }
    
    @Override
    public void injectMembers(EntityRefreshOperation object)
    {
        // Fields are filled in the order the bindings were requested, and each get() returns
        // whatever instance the graph supplies for that type.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._loggingService = _loggingService.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        object._entitlementHelper = _entitlementHelper.get();
        object._entityParser = _entityParser.get();
        // Superclass injection runs last, on the same object, after this class's own fields are
        // set.
        supertype.injectMembers(object);
    }
}
