/*
 * Fills the static dependencies of UriUtils through Dagger. attach must run before inject, because
 * inject calls get on the bindings that attach requests; otherwise the binding fields are still
 * null. After inject, UriUtils.handleUri can use its external intent handler and shared resource
 * helper.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
