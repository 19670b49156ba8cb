/*
 * Assigns the PersistenceManager to DynamicBannerSharedResource's static field, which its getDao
 * reads. attach resolves the binding and inject stores it, so both must run before any DAO is
 * requested for this table.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", DynamicBannerSharedResource.class, DynamicBannerSharedResource$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    DynamicBannerSharedResource._persistenceManager = _persistenceManager.get();
  }
}
