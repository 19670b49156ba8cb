/*
 * Lets Dagger create the BitmapUtils singleton; with no dependencies, get simply calls the
 * no-argument constructor.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injector class
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {
	public BitmapUtils$$InjectAdapter() {
		super("com.adobe.dps.viewer.utils.BitmapUtils", "members/com.adobe.dps.viewer.utils.BitmapUtils", true, BitmapUtils.class);
	}

	@Override
	public BitmapUtils get() {
		return new BitmapUtils();
	}
}
