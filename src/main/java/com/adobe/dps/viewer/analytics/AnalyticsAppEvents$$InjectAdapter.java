/*
 * Builds and fills AnalyticsAppEvents objects for the Dagger 1 object graph. attach must run
 * first, because it looks up the three dependency bindings that getDependencies reports and that
 * injectMembers reads. get then constructs an instance and copies each binding's current value
 * into that instance's package-visible fields.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for {@link AnalyticsAppEvents}
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> 
		implements Provider<AnalyticsAppEvents>, MembersInjector<AnalyticsAppEvents> {

	private Binding<ActivityLifecycleService> _activityLifecycleService;
	private Binding<AnalyticsTracker> _tracker;
	private Binding<SettingsService> _settingsService;

	public AnalyticsAppEvents$$InjectAdapter() {
		// Passes the provide key, the members-injection key, true to mark the binding as a
		// singleton, and the class that requires it.
		super("com.adobe.dps.viewer.analytics.AnalyticsAppEvents", "members/com.adobe.dps.viewer.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
	}

	/**
	 * Requests the bindings for the dependencies of AnalyticsAppEvents from the linker.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each dependency is looked up by its fully qualified class name, with AnalyticsAppEvents
		// recorded as the requester and this adapter's class loader used to load the type.
		_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dps.viewer.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
		_tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
	}

	/**
	 * Returns the bindings to the dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three go to the members set and none go to the constructor set, because the
		// no-argument constructor takes no injected parameters.
		injectMembersBindings.add(_activityLifecycleService);
		injectMembersBindings.add(_tracker);
		injectMembersBindings.add(_settingsService);
	}

	/**
	 * Creates a new AnalyticsAppEvents object and injects its members.
	 */
	@Override
	public AnalyticsAppEvents get() {
		AnalyticsAppEvents result = new AnalyticsAppEvents();
		// Field injection runs after the constructor returns, so values set here are not visible
		// to the constructor itself.
		injectMembers(result);
		return result;
	}

	/**
	 * Injects dependencies in the AnalyticsAppEvents object.
	 */
	@Override
	public void injectMembers(AnalyticsAppEvents object) {
		object._activityLifecycleService = _activityLifecycleService.get();
		object._tracker = _tracker.get();
		object._settingsService = _settingsService.get();
	}
}
