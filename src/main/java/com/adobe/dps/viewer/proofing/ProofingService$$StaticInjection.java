/*
 * Sets the static ProofingService._proofingUtils field: attach resolves the ProofingUtils binding,
 * and inject stores its instance in that field, so inject must run before any service reads it.
 */
package com.adobe.dps.viewer.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.adobe.dps.viewer.proofing.ProofingUtils", ProofingService.class, ProofingService$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    ProofingService._proofingUtils = _proofingUtils.get();
  }
}
