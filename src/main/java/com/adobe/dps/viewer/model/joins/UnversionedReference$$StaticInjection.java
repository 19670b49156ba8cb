/*
 * Fills UnversionedReference's static PersistenceManager field. attach asks the linker for that
 * binding, and inject, which must run after attach, stores the binding's value in the class-wide
 * field that getDao later uses to build the DAO.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;


  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", UnversionedReference.class, UnversionedReference$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }

}
