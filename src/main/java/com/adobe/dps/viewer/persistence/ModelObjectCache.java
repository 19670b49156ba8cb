package com.adobe.dps.viewer.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>This singleton is used by the persistence layer to ensure that 
 * there is a single Java object in memory for each record in the database.</p>
 * <p>
 * The implementation runs postConstruct() on objects that are newly put into the cache
 * and are implementing {@link Persistent}.
 * </p>
 * <b>Note:</b> Only use with Dagger dependency injection.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
		
	/**
	 * for injecting nested dependencies on dynamically inflated database objects
	 */
	@Inject ObjectGraph applicationGraph;
	
	/**
	 * Constructor.
	 */
	@Inject
	public ModelObjectCache() {
		// true selects weak references, so an entry can be collected once nothing else refers to
		// the object.
		super(true);
	}

    /**
     * Put an object into the cache.
     * <p>
     * This checks to see if the object is already cached and, if not, inflates its
     * injected dependencies if the object implements {@link Persistent} and
     * is marked for postConstruct() injection.
     * </p>
     */
    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
    	// The check compares by identity. Putting the same instance again does nothing, so
    	// injection and postConstruct run once per cached instance. A different instance under the
    	// same id replaces the old one and is injected.
    	if(get(clazz, id) != data) {
    		super.put(clazz, id, data);
    		
    		/*
    		 * if the data implements the Persistent interface and
    		 * is marked as needing dependency injection,
    		 * then inject nested dependencies
    		 */
    		if(data instanceof Persistent) {
    			Persistent p = (Persistent)data;
    			if(p.shouldPostConstruct()) {
    				// Injection comes first so postConstruct can use the injected fields.
    				applicationGraph.inject(data);
    				p.postConstruct();
    			}
    		}
    	}
    }
    
    /**
     * Put an object into the cache, but don't inflate dependencies.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
    	// Same identity check as put, but without injection or postConstruct.
    	if(get(clazz, id) != data) {
    		super.put(clazz, id, data);
    	}
    }
}
