package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static members of {@link Article}.
 *
 * @generated
 */
@SuppressWarnings("all")
public final class Article$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", Article.class, Article$$StaticInjection.class.getClassLoader());
  }
  @Override
  public void inject() {
    Article._persistenceManager = _persistenceManager.get();
  }
}
