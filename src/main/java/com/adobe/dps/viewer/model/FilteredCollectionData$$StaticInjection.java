/*
 * Fills the static PersistenceManager field of FilteredCollectionData: attach resolves the binding
 * by key, and inject copies its value into the field that getDao reads, so inject must run before
 * the first getDao call.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", com.adobe.dps.viewer.model.FilteredCollectionData.class, FilteredCollectionData$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    FilteredCollectionData._persistenceManager = (PersistenceManager) _persistenceManager.get();
  }
}
