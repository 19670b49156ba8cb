/*
 * Dagger binding that builds ViewUtils with its no-argument constructor; the true flag matches the
 * class being @Singleton.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {
  public ViewUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.ViewUtils", "members/com.adobe.dps.viewer.utils.ViewUtils", true, com.adobe.dps.viewer.utils.ViewUtils.class);
  }

  @Override
  public ViewUtils get() {
    return new ViewUtils();
  }
}
