package com.adobe.dps.viewer.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@link ManifestJsonParser}.
 * 
 * @generated
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements Provider<ManifestJsonParser>, MembersInjector<ManifestJsonParser> {

	private Binding<JsonFactory> _jsonFactory;

	public ManifestJsonParser$$InjectAdapter() {
		super("com.adobe.dps.viewer.articlemodel.parser.ManifestJsonParser", "members/com.adobe.dps.viewer.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void attach(Linker linker) {
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, ManifestJsonParser$$InjectAdapter.class.getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_jsonFactory);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public ManifestJsonParser get() {
		ManifestJsonParser result = new ManifestJsonParser();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void injectMembers(ManifestJsonParser object) {
		object._jsonFactory = _jsonFactory.get();
	}

}
