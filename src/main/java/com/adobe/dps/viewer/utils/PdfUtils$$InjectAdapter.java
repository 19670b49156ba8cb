package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected, but which does not
 * depend on other objects via injection.
 */
public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils>
    implements Provider<PdfUtils> {
  /**
   * false means the binding is not a singleton, so every get() builds a new instance.
   */
  public PdfUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.PdfUtils", "members/com.adobe.dps.viewer.utils.PdfUtils", false, PdfUtils.class);
  }

  @Override
  public PdfUtils get() {
    // Static fields are not set here; that is done by PdfUtils$$StaticInjection.
    PdfUtils result = new PdfUtils();
    return result;
  }
}
