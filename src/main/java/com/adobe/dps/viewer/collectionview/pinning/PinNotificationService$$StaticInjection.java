/*
 * Assigns the static PinNotificationService._pinUtils field, which the service's static methods
 * and every instance share. attach first asks the Linker for the PinUtils binding, and inject must
 * come after it because it reads that binding.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PinNotificationService$$StaticInjection extends StaticInjection {
  private Binding<PinUtils> _pinUtils;

  @Override
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinUtils", PinNotificationService.class, PinNotificationService$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    PinNotificationService._pinUtils = _pinUtils.get();
  }
}
