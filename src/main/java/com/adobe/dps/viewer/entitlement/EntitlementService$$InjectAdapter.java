/*
 * Supplies EntitlementService instances to the Dagger object graph and fills their injected
 * fields. attach asks the Linker for one binding per dependency, keyed by fully qualified class
 * name. getDependencies reports the four constructor bindings as provision dependencies and the
 * eight field bindings as members-injection dependencies. get builds the service through its
 * constructor and then hands the new object to injectMembers, which assigns the field
 * dependencies. attach must run before get or injectMembers, because every binding field stays
 * null until it does. The static PersistenceManager field is filled by the separate
 * static-injection class, not here.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
		implements
			Provider<EntitlementService>,
			MembersInjector<EntitlementService> {
	/**
	 * The first four bindings match the four EntitlementService constructor parameters, in the
	 * order get passes them.
	 */
	private Binding<SignalFactory> signalFactoryBinding;
	private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
	private Binding<NetworkUtils> networkUtilsBinding;
	private Binding<SettingsService> settingsServiceBinding;
	private Binding<HttpUtils> httpUtilsBinding;
	private Binding<EntitlementParser> entitlementParserBinding;
	private Binding<DeviceUtils> deviceUtilsBinding;
	private Binding<DirectEntitlementService> directEntitlementServiceBinding;
	private Binding<BackgroundExecutor> backgroundExecutorBinding;
	private Binding<EntityFactory> entityFactoryBinding;
	private Binding<PurchasingService> purchasingServiceBinding;
	private Binding<AnalyticsTracker> analyticsTrackerBinding;

	public EntitlementService$$InjectAdapter() {
		super("com.adobe.dps.viewer.entitlement.EntitlementService",
				"members/com.adobe.dps.viewer.entitlement.EntitlementService",
				true, EntitlementService.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request names EntitlementService as the requiring class and passes this class's
		// loader. The returned bindings are only read later, in get and injectMembers, once the
		// linker has finished linking.
		signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding(
				"com.adobe.dps.viewer.signal.SignalFactory",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.SharedPreferencesFactory",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.NetworkUtils",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding(
				"com.adobe.dps.viewer.configuration.SettingsService",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.HttpUtils", EntitlementService.class, EntitlementService$$InjectAdapter.class.getClassLoader());
		entitlementParserBinding = (Binding<EntitlementParser>) linker.requestBinding(
				"com.adobe.dps.viewer.entitlement.EntitlementParser",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.DeviceUtils",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker
				.requestBinding(
						"com.adobe.dps.viewer.entitlement.DirectEntitlementService",
						EntitlementService.class,
						EntitlementService$$InjectAdapter.class.getClassLoader());
		backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor",
						EntitlementService.class,
						EntitlementService$$InjectAdapter.class.getClassLoader());
		entityFactoryBinding = (Binding<EntityFactory>) linker.requestBinding(
				"com.adobe.dps.viewer.model.factory.EntityFactory",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		purchasingServiceBinding = (Binding<PurchasingService>) linker.requestBinding(
				"com.adobe.dps.viewer.purchasing.PurchasingService",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
		analyticsTrackerBinding = (Binding<AnalyticsTracker>) linker.requestBinding(
				"com.adobe.dps.viewer.analytics.AnalyticsTracker",
				EntitlementService.class,
				EntitlementService$$InjectAdapter.class.getClassLoader());
	}

	/**
	 * Splits the dependencies into the two sets the graph checks: getBindings holds what get
	 * passes to the constructor, and injectMembersBindings holds what injectMembers assigns to
	 * fields.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(signalFactoryBinding);
		getBindings.add(sharedPreferencesFactoryBinding);
		getBindings.add(networkUtilsBinding);
		getBindings.add(settingsServiceBinding);
		injectMembersBindings.add(httpUtilsBinding);
		injectMembersBindings.add(entitlementParserBinding);
		injectMembersBindings.add(deviceUtilsBinding);
		injectMembersBindings.add(directEntitlementServiceBinding);
		injectMembersBindings.add(backgroundExecutorBinding);
		injectMembersBindings.add(entityFactoryBinding);
		injectMembersBindings.add(purchasingServiceBinding);
		injectMembersBindings.add(analyticsTrackerBinding);
	}

	@Override
	public EntitlementService get() {
		// Resolves the constructor arguments in the constructor's parameter order: signal factory,
		// shared preferences factory, network utilities, then settings.
		EntitlementService result = new EntitlementService(
				signalFactoryBinding.get(),
				sharedPreferencesFactoryBinding.get(),
				networkUtilsBinding.get(), settingsServiceBinding.get());
		// Fields are filled only after the constructor returns. The constructor therefore cannot
		// use any @Inject field such as _httpUtils or _deviceUtils; it relies only on its
		// parameters and on preferences.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(EntitlementService object) {
		// Assigns package-private fields directly, so this class has to live in the same package
		// as the service.
		object._httpUtils = httpUtilsBinding.get();
		object._entitlementParser = entitlementParserBinding.get();
		object._deviceUtils = deviceUtilsBinding.get();
		object._directEntitlementService = directEntitlementServiceBinding.get();
		object._backgroundExecutor = backgroundExecutorBinding.get();
		object._entityFactory = entityFactoryBinding.get();
		object._purchasingService = purchasingServiceBinding.get();
		object._analyticsTracker = analyticsTrackerBinding.get();
	}
}
