/*
 * Fills PdfUtils' static preferences field through Dagger: attach resolves the PreferencesService
 * binding from the linker, and inject, which needs attach to have run first, stores that binding's
 * instance in the static field.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
