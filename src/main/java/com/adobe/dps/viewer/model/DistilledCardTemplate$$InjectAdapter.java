package com.adobe.dps.viewer.model;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provides new {@link DistilledCardTemplate} instances.
 *
 * @generated
 */
public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.DistilledCardTemplate", "members/com.adobe.dps.viewer.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    return new DistilledCardTemplate();
  }

}
