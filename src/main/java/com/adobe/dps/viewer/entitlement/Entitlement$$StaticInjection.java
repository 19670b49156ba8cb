/*
 * Fills Entitlement's static PersistenceManager field from the object graph. attach must run
 * before inject. Entitlement.getDao reads that static field, so it can only create its Dao once
 * inject has run.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger Injection Adapter
 */
public final class Entitlement$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	@Override 
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", Entitlement.class, Entitlement$$StaticInjection.class.getClassLoader());
	}

	@Override
	public void inject() {
		Entitlement._persistenceManager = _persistenceManager.get();
	}

}
