/*
 * Assigns the PersistenceManager to CollectionElement's static field, which
 * CollectionElement.getDao needs. attach resolves the binding and inject writes it, so attach has
 * to run first, and inject has to run before any DAO is requested.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", CollectionElement.class, CollectionElement$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
