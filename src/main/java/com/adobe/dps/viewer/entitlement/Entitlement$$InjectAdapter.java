/*
 * Dagger binding that creates Entitlement objects through the package-private no-argument
 * constructor; the false argument makes it non-singleton, and it injects no instance members.
 */
package com.adobe.dps.viewer.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter
 */
public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {
	public Entitlement$$InjectAdapter() {
		super("com.adobe.dps.viewer.entitlement.Entitlement", "members/com.adobe.dps.viewer.entitlement.Entitlement", false, Entitlement.class);
	}

	@Override
	public Entitlement get() {
		Entitlement result = new Entitlement();
		return result;
	}

}
