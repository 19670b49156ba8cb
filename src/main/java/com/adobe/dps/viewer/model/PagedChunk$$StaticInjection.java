/*
 * Fills PagedChunk's two static dependencies: attach requests the SignalFactory and
 * PersistenceManager bindings, and inject writes their values into the static fields.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injections for {@code PagedChunk}.
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", PagedChunk.class, PagedChunk$$StaticInjection.class.getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", PagedChunk.class, PagedChunk$$StaticInjection.class.getClassLoader());
  }

  /**
   * Must run before any PagedChunk is constructed, since its field initializer creates a signal
   * through the static SignalFactory, and before getDao, which uses the static PersistenceManager.
   */
  @Override public void inject() {
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
