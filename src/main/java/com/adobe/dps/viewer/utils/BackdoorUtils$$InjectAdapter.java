/*
 * Provides BackdoorUtils, which has no dependencies, so get only needs to call the no-argument
 * constructor.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injector class
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {
	public BackdoorUtils$$InjectAdapter() {
		super("com.adobe.dps.viewer.utils.BackdoorUtils", "members/com.adobe.dps.viewer.utils.BackdoorUtils", true, BackdoorUtils.class);
	}

	@Override
	public BackdoorUtils get() {
		return new BackdoorUtils();
	}
}
