/*
 * Fills the static PersistenceManager field of EntitlementService. attach requests the binding
 * from the linker, and inject, which runs after linking, stores it in the static field that
 * clearAllEntitlements uses.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class EntitlementService$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> persistenceManagerBinding;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding(
				"com.adobe.dps.viewer.persistence.PersistenceManager",
				EntitlementService.class,
				EntitlementService$$StaticInjection.class.getClassLoader());
	}

	@Override
	public void inject() {
		EntitlementService._persistenceManager = persistenceManagerBinding.get();
	}
}
