/*
 * Fills CardTemplate's static PersistenceManager field. attach gets the binding from the Linker,
 * and inject, which must come after attach, assigns the instance. CardTemplate.getDao reads that
 * field, so inject has to finish before any DAO is created.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
