/*
 * Dagger binding that creates DpsSafeKeyGenerator with its no-arg constructor. The third
 * constructor argument marks it singleton, and it has no dependencies, so it needs no attach.
 */
package com.adobe.dps.viewer.glide;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the generated code.
 */
public final class DpsSafeKeyGenerator$$InjectAdapter extends Binding<DpsSafeKeyGenerator>
    implements Provider<DpsSafeKeyGenerator> {

  public DpsSafeKeyGenerator$$InjectAdapter() {
    super("com.adobe.dps.viewer.glide.DpsSafeKeyGenerator", "members/com.adobe.dps.viewer.glide.DpsSafeKeyGenerator", true, DpsSafeKeyGenerator.class);
  }

  @Override
  public DpsSafeKeyGenerator get() {
    return new DpsSafeKeyGenerator();
  }

}
