package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Statically injects members for {@link DistilledCardTemplate}.
 *
 * @generated
 */
public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  public DistilledCardTemplate$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", DistilledCardTemplate.class, DistilledCardTemplate$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
