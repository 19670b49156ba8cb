/*
 * Follows the same pattern for ArticlesJsonParser, which has one injected field. attach resolves
 * the JsonFactory binding. get builds the parser with its empty constructor, then injectMembers
 * assigns the factory, so get depends on attach having run first.
 */
package com.adobe.dps.viewer.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector class
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements Provider<ArticlesJsonParser>, MembersInjector<ArticlesJsonParser> {
	private Binding<JsonFactory> _jsonFactory;

	public ArticlesJsonParser$$InjectAdapter() {
		super("com.adobe.dps.viewer.utils.ArticlesJsonParser", "members/com.adobe.dps.viewer.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
	}

	@Override
	public void attach(Linker linker) {
		_jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Listed as a members dependency because it is set on a field, not passed to the
		// constructor.
		injectMembersBindings.add(_jsonFactory);
	}

	@Override
	public ArticlesJsonParser get() {
		ArticlesJsonParser result = new ArticlesJsonParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ArticlesJsonParser object) {
		object._jsonFactory = _jsonFactory.get();
	}
}
