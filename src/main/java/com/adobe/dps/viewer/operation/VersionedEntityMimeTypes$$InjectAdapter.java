/*
 * Provides VersionedEntityMimeTypes by calling its no-argument constructor. The type has no
 * injected members, so get only constructs.
 */
package com.adobe.dps.viewer.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Linker binding that creates {@code VersionedEntityMimeTypes} instances.
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes>
    implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    // The true flag marks the binding singleton, in line with the @Singleton annotation, so the
    // container hands out one shared instance.
    super("com.adobe.dps.viewer.operation.VersionedEntityMimeTypes", "members/com.adobe.dps.viewer.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
