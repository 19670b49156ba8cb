/*
 * Fills the two static injected fields of SharedResource, the signal factory and the persistence
 * manager. attach looks up one binding per type through the linker, and inject then copies each
 * binding's value into the matching static field, so attach has to run first.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", SharedResource.class, SharedResource$$StaticInjection.class.getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", SharedResource.class, SharedResource$$StaticInjection.class.getClassLoader());
  }

  /**
   * This must run before any SharedResource is constructed, because the _changedSignal field
   * initializer reads _signalFactory and getDao reads _persistenceManager.
   */
  @Override public void inject() {
    SharedResource._signalFactory = _signalFactory.get();
    SharedResource._persistenceManager = _persistenceManager.get();
  }
}
