/*
 * Provides FontUtils to Dagger as a singleton, building it with the no-argument constructor and no
 * member injection.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils> {

  public FontUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.FontUtils", "members/com.adobe.dps.viewer.utils.FontUtils", true, FontUtils.class);
  }

  @Override
  public FontUtils get() {
    FontUtils result = new FontUtils();
    return result;
  }

}
