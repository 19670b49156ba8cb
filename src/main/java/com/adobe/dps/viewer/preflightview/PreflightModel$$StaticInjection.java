/*
 * Sets the static SignalFactory field of PreflightModel. attach looks up the binding by type name,
 * and inject later writes its value into the class-wide field that the PreflightModel constructor
 * reads.
 */
package com.adobe.dps.viewer.preflightview;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static injection for {@link PreflightModel}.
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", PreflightModel.class, PreflightModel$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
