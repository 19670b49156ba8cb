/*
 * Lets Dagger build AmasParser and fill its two injected fields. The linker calls attach first to
 * resolve the JsonFactory and EntityFactory bindings by key. get then uses the no-argument
 * constructor and hands the new object to injectMembers, which takes one value from each binding,
 * so get must not run before attach.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector class
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements Provider<AmasParser>, MembersInjector<AmasParser> {
	private Binding<JsonFactory> _jsonFactory;

	private Binding<EntityFactory> _entityFactory;

	public AmasParser$$InjectAdapter() {
		// The first key provides the class and the members/ key is used for field injection; true
		// marks the binding as a singleton.
		super("com.adobe.dps.viewer.utils.AmasParser", "members/com.adobe.dps.viewer.utils.AmasParser", true, AmasParser.class);
	}

	@Override
	public void attach(Linker linker) {
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go in the members set, not the get set, because they are assigned to fields after
		// construction rather than passed to the constructor.
		injectMembersBindings.add(_jsonFactory);
		injectMembersBindings.add(_entityFactory);
	}

	@Override
	public AmasParser get() {
		AmasParser result = new AmasParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AmasParser object) {
		object._jsonFactory = _jsonFactory.get();
		object._entityFactory = _entityFactory.get();
	}
}
