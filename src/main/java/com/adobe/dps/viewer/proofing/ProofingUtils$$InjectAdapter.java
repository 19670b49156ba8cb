/*
 * Dagger binding that supplies ProofingUtils through its no-argument constructor; true marks it
 * singleton, so the graph reuses one instance, matching the class's @Singleton annotation.
 */
package com.adobe.dps.viewer.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

  public ProofingUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.proofing.ProofingUtils", "members/com.adobe.dps.viewer.proofing.ProofingUtils", true, ProofingUtils.class);
  }

  @Override
  public ProofingUtils get() {
    return new ProofingUtils();
  }

}
