/*
 * Provides AssetUtils through constructor injection. attach looks up the Context binding, and get
 * passes the Context it supplies into the constructor.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector class
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
	private Binding<Context> context;

	public AssetUtils$$InjectAdapter() {
		super("com.adobe.dps.viewer.utils.AssetUtils", "members/com.adobe.dps.viewer.utils.AssetUtils", true, AssetUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Goes in the get set, unlike the field-injected adapters, because the Context is a
		// constructor argument; the members set stays empty since AssetUtils has no injected
		// fields.
		getBindings.add(context);
	}

	@Override
	public AssetUtils get() {
		return new AssetUtils(context.get());
	}
}
