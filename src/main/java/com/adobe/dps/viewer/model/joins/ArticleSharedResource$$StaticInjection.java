/*
 * attach looks up the PersistenceManager binding, and inject, which must follow it, copies the
 * provided instance into ArticleSharedResource's static field so getDao can build the DAO.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", ArticleSharedResource.class, ArticleSharedResource$$StaticInjection.class.getClassLoader());
  }

  @Override public void inject() {
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
