/*
 * Dagger binding that constructs DirectEntitlementService and then fills its five package-private
 * injected fields. attach resolves one binding per field, and it must run before get or
 * injectMembers, since both call get on those bindings. getDependencies reports every binding as a
 * members dependency, because the service's constructor takes no arguments. Writing straight to
 * the fields works because this adapter sits in the same package as the service.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService>, MembersInjector<DirectEntitlementService> {
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<DirectEntitlementParser> _xmlParser;
	private Binding<AnalyticsTracker> _analyticsTracker;

	public DirectEntitlementService$$InjectAdapter() {
		// The third argument, true, marks the binding as a singleton, which matches the @Singleton
		// on the service class.
		super("com.adobe.dps.viewer.entitlement.DirectEntitlementService", "members/com.adobe.dps.viewer.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is a fully qualified class name, so it resolves to whatever binding the object
		// graph holds for that type.
		_httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", DirectEntitlementService.class, DirectEntitlementService$$InjectAdapter.class.getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", DirectEntitlementService.class, DirectEntitlementService$$InjectAdapter.class.getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", DirectEntitlementService.class, DirectEntitlementService$$InjectAdapter.class.getClassLoader());
		_xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.adobe.dps.viewer.entitlement.DirectEntitlementParser", DirectEntitlementService.class, DirectEntitlementService$$InjectAdapter.class.getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", DirectEntitlementService.class, DirectEntitlementService$$InjectAdapter.class.getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_xmlParser);
		injectMembersBindings.add(_analyticsTracker);
	}

	@Override
	public DirectEntitlementService get() {
		// Construction and injection are separate steps, so the service's fields stay null until
		// injectMembers runs on the next line.
		DirectEntitlementService result = new DirectEntitlementService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementService object) {
		// Each get either creates the dependency or returns a shared instance, depending on that
		// dependency's own binding.
		object._httpUtils = this._httpUtils.get();
		object._settingsService = this._settingsService.get();
		object._deviceUtils = this._deviceUtils.get();
		object._xmlParser = this._xmlParser.get();
		object._analyticsTracker = this._analyticsTracker.get();
	}

}
