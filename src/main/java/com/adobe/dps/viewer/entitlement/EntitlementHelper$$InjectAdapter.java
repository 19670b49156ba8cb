/*
 * Lets the Dagger object graph create EntitlementHelper and fill its seven injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its fully qualified type
 * key. getDependencies then reports those bindings as members-injection dependencies so the graph
 * can link them. get builds a helper with the no-argument constructor and hands it to
 * injectMembers, which copies each binding's instance into the matching field. Both get and
 * injectMembers need attach to have run, since the binding fields start out null.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructor parameters.
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper>
        implements Provider<EntitlementHelper>, MembersInjector<EntitlementHelper> {
    /**
     * Each field holds the linker's binding for one dependency of EntitlementHelper; attach sets
     * all seven together.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<PreferencesService> _preferencesService;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

    public EntitlementHelper$$InjectAdapter() {
        // Registers the provide key and the members key for EntitlementHelper; the true flag asks
        // for one shared instance, in line with the class's @Singleton annotation.
        super("com.adobe.dps.viewer.entitlement.EntitlementHelper", "members/com.adobe.dps.viewer.entitlement.EntitlementHelper", true, EntitlementHelper.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Every request names EntitlementHelper as the requiring class and resolves its key with
        // this adapter's class loader.
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.dps.viewer.operation.VersionedEntityMimeTypes", EntitlementHelper.class, EntitlementHelper$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven are listed as members-injection dependencies and none as get dependencies,
        // because the helper's constructor takes no arguments and every dependency arrives through
        // a field.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_versionedMimeTypes);
    }

    @Override
    public EntitlementHelper get() {
        EntitlementHelper result = new EntitlementHelper();
        // Field injection runs right after construction, so callers of get receive a helper whose
        // dependencies are already set.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntitlementHelper object) {
        // Writes straight into the helper's package-private fields, which is why this adapter sits
        // in the same package.
        object._entitlementService = _entitlementService.get();
        object._networkUtils = _networkUtils.get();
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._preferencesService = _preferencesService.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
    }
}
