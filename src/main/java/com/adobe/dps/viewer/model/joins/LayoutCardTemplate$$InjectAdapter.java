/*
 * Supplies new LayoutCardTemplate instances to Dagger through the package-private no-argument
 * constructor. It injects no members; the static persistence manager is set by the separate static
 * injection.
 */
package com.adobe.dps.viewer.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * @see LayoutCardTemplate
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.joins.LayoutCardTemplate", "members/com.adobe.dps.viewer.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }
}
