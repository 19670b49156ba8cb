/*
 * Sets DpsActivity's static SignalFactory from the object graph. attach resolves the binding, and
 * inject, which must come after it, writes the shared static field that every DpsActivity
 * constructor reads.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DpsActivity$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", com.adobe.dps.viewer.utils.DpsActivity.class, DpsActivity$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    DpsActivity._signalFactory = _signalFactory.get();
  }
}
