/*
 * Fills DynamicBanner's static _persistenceManager from the Dagger graph. attach must run before
 * inject, because inject reads the binding it stores. getDao dereferences that static field the
 * first time it creates the DAO.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBanner$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", DynamicBanner.class, DynamicBanner$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
