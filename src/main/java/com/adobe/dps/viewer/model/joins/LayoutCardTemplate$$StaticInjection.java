/*
 * Fills LayoutCardTemplate's static persistence manager: attach looks up the PersistenceManager
 * binding, and inject then stores its value in the static field.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * @see LayoutCardTemplate
 */
public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // This must run before LayoutCardTemplate.getDao is first called, since getDao dereferences
    // this field to create the DAO.
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
