/*
 * Supplies PersistenceManager instances to a Dagger object graph. attach looks up the bindings for
 * ModelObjectCache and ApplicationOpenHelper by their class-name keys, get builds a manager with
 * its no-argument constructor, and injectMembers fills both fields from those bindings. attach
 * must run before get or injectMembers, because both read the binding fields it sets.
 */
package com.adobe.dps.viewer.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    // Passes the provide key, the members key and the class, with true marking the binding as a
    // singleton, in line with @Singleton on PersistenceManager.
    super("com.adobe.dps.viewer.persistence.PersistenceManager", "members/com.adobe.dps.viewer.persistence.PersistenceManager", true, PersistenceManager.class);
  }
  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>)linker.requestBinding("com.adobe.dps.viewer.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
    _helper = (Binding<ApplicationOpenHelper>)linker.requestBinding("com.adobe.dps.viewer.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> injectionSet, Set<Binding<?>> onceInjectionSet) {
    onceInjectionSet.add(_modelObjectCache);
    onceInjectionSet.add(_helper);
  }
  @Override
  public PersistenceManager get() {
    PersistenceManager _result = new PersistenceManager();
    injectMembers(_result);
    return _result;
  }
  @Override
  public void injectMembers(PersistenceManager object) {
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
