/*
 * Wires PreflightProfileActivity into a Dagger object graph. When the linker attaches this
 * binding, it looks up bindings for DeviceUtils and PinManager and the members binding of
 * DpsActivity. It reports all three as members-injection dependencies. On injection it copies each
 * bound instance into the activity's fields, then lets the DpsActivity binding fill the inherited
 * members. get() builds a fresh activity with the no-arg constructor and injects it. attach must
 * run before get or injectMembers, because until then the binding fields are null.
 */
package com.adobe.dps.viewer.preflightview;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity>
		implements
			Provider<PreflightProfileActivity>,
			MembersInjector<PreflightProfileActivity> {
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<PinManager> _pinManager;
	private Binding<DpsActivity> supertype;

	public PreflightProfileActivity$$InjectAdapter() {
		// The first key lets the graph provide the activity itself, the second is its members key,
		// and false marks the binding as not a singleton.
		super("com.adobe.dps.viewer.preflightview.PreflightProfileActivity",
				"members/com.adobe.dps.viewer.preflightview.PreflightProfileActivity",
				false, PreflightProfileActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker
				.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils",
						PreflightProfileActivity.class,
						PreflightProfileActivity$$InjectAdapter.class
								.getClassLoader());
		_pinManager = (Binding<PinManager>) linker
				.requestBinding(
						"com.adobe.dps.viewer.collectionview.pinning.PinManager",
						PreflightProfileActivity.class,
						PreflightProfileActivity$$InjectAdapter.class
								.getClassLoader());
		// Requested under the members key, so only field injection for the DpsActivity superclass
		// is bound, not a provider of a DpsActivity instance.
		supertype = (Binding<DpsActivity>) linker.requestBinding(
				"members/com.adobe.dps.viewer.utils.DpsActivity",
				PreflightProfileActivity.class,
				PreflightProfileActivity$$InjectAdapter.class.getClassLoader(),
				false, true);
	}

	/**
	 * Used internally to collect dependencies at run time.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// Only the members set is filled; getBindings stays empty because the constructor takes no
		// injected arguments.
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public PreflightProfileActivity get() {
		PreflightProfileActivity result = new PreflightProfileActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PreflightProfileActivity object) {
		object._deviceUtils = _deviceUtils.get();
		object._pinManager = _pinManager.get();
		// The subclass fields are set first, then the superclass binding injects DpsActivity's own
		// fields on the same object.
		supertype.injectMembers(object);
	}

}
