package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding from the generated class to its static member injections and dependent bindings.
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }

  /**
   * Sets the static SignalFactory. This must run before any PreflightPublication is built or
   * deserialized, since init creates the logo signal from it.
   */
  @Override public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }
}
