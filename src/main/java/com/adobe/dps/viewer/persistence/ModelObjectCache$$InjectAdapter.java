/*
 * Supplies ModelObjectCache instances to Dagger's graph. attach resolves bindings for the
 * ObjectGraph field and for the members of the ReferenceObjectCache supertype. get builds the
 * cache with its no-argument constructor and then runs injectMembers. attach must run before get
 * or injectMembers, because the binding fields start out null.
 */
package com.adobe.dps.viewer.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link ModelObjectCache} injection.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
		implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> referenceCacheBinding;

	public ModelObjectCache$$InjectAdapter() {
		super("com.adobe.dps.viewer.persistence.ModelObjectCache",
				"members/com.adobe.dps.viewer.persistence.ModelObjectCache",
				true,
				ModelObjectCache.class);
	}

	/**
	 * Link the {@link ObjectGraph} and {@link ReferenceObjectCache} dependencies.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
				"dagger.ObjectGraph",
				ModelObjectCache.class, 
				ModelObjectCache$$InjectAdapter.class.getClassLoader());
		
		// Requested as a library binding with injections not required, so linking does not fail
		// when ReferenceObjectCache declares nothing to inject.
		referenceCacheBinding = (Binding<ReferenceObjectCache>) linker.requestBinding(
				"members/com.j256.ormlite.dao.ReferenceObjectCache",
				ModelObjectCache.class, 
				ModelObjectCache$$InjectAdapter.class.getClassLoader(),
				false /* injections not required */, 
				true /* library */ 
				);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both bindings go to the members set because the constructor takes no arguments and each
		// is used only in injectMembers.
		injectMembersBindings.add(applicationGraph);
		injectMembersBindings.add(referenceCacheBinding);
	}

	@Override
	public ModelObjectCache get() {
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	/**
	 * Inject the members
	 */
	@Override
	public void injectMembers(ModelObjectCache result) {
		// The cache's put later uses this graph to inject Persistent objects as they enter the
		// cache.
		result.applicationGraph = applicationGraph.get();
		
		referenceCacheBinding.injectMembers(result /* as a ReferenceObjectCache */);
	}

}
