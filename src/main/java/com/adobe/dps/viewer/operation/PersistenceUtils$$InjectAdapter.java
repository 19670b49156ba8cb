/*
 * Dagger binding that provides PersistenceUtils by calling its no-argument constructor; the true
 * flag passed to super marks the binding as a singleton, matching the class's @Singleton
 * annotation.
 */
package com.adobe.dps.viewer.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link PersistenceUtils}.
 *
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
    implements Provider<PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.operation.PersistenceUtils", "members/com.adobe.dps.viewer.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override public PersistenceUtils get() {
    return new PersistenceUtils();
  }
}
