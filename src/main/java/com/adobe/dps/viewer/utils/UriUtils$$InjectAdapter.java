/*
 * Dagger binding that hands out UriUtils instances, building each with the no-argument
 * constructor; the false flag matches the class having no @Singleton.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {
  public UriUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.UriUtils", "members/com.adobe.dps.viewer.utils.UriUtils", false, com.adobe.dps.viewer.utils.UriUtils.class);
  }

  @Override
  public UriUtils get() {
    return new UriUtils();
  }
}
