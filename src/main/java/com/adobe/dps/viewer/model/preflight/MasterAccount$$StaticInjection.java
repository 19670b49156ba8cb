/*
 * Supplies MasterAccount's static PersistenceManager through dagger. attach asks the linker for
 * the binding, and inject must come after it, because inject copies that binding's instance into
 * the static field that getDao reads.
 */
package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding from the generated class to its static member injections and dependent bindings.
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }
}
