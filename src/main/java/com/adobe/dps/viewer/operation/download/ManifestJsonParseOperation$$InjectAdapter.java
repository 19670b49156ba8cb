/*
 * Fills the six @Inject fields of ManifestJsonParseOperation from a Dagger object graph, then
 * hands the object to the Operation members binding so inherited fields get set as well. attach
 * asks the Linker for one binding per field type by key, plus the Operation members binding.
 * getDependencies reports all seven as members-injection dependencies. injectMembers copies each
 * binding's current instance into the matching field. attach must run before injectMembers,
 * because every binding field is null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link javax.inject.Inject}ion adapter for {@link ManifestJsonParseOperation}.
 *
 */
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements
		MembersInjector<ManifestJsonParseOperation> {
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory>   _entityFactory;
	private Binding<PurgeManager>    _purgeManager;
	private Binding<SharedResourceUtils> _sharedResourceUtils; 
	private Binding<NetworkUtils>    _networkUtils;
	private Binding<EntitlementHelper>    _entitlementHelper;
	private Binding<Operation>       supertype;

	public ManifestJsonParseOperation$$InjectAdapter() {
		// A null provide key with a members key makes this binding only inject an instance that
		// already exists; it never constructs one, and it is not a singleton.
		super(null, "members/com.adobe.dps.viewer.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", ManifestJsonParseOperation.class, getClass().getClassLoader());
		// Passing false lets Operation have no injectable members of its own without failing the
		// link; true marks the request as coming from a library binding.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(),  false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All seven are added as members-injection dependencies and none as get dependencies,
		// because this binding never provides an instance.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);	
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ManifestJsonParseOperation object) {
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementHelper = _entitlementHelper.get();
		// Subclass fields are set first, then the superclass binding injects the fields that
		// Operation declares.
		supertype.injectMembers(object);
	}

}
