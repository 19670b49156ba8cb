package com.adobe.dps.viewer.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@link ManifestJsonReader}.
 * 
 * @generated
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements Provider<ManifestJsonReader>, MembersInjector<ManifestJsonReader> {

	private Binding<ManifestJsonParser> _manifestJsonParser;

	public ManifestJsonReader$$InjectAdapter() {
		super("com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader", "members/com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void attach(Linker linker) {
		_manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.adobe.dps.viewer.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, ManifestJsonReader$$InjectAdapter.class.getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_manifestJsonParser);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public ManifestJsonReader get() {
		ManifestJsonReader result = new ManifestJsonReader();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @generated
	 */
	@Override
	public void injectMembers(ManifestJsonReader object) {
		object._manifestJsonParser = _manifestJsonParser.get();
	}

}
