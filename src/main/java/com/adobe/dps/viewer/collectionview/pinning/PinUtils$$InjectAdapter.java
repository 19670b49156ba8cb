/*
 * Builds the PinUtils instance through its constructor, passing a SettingsService and a
 * BitmapFactory. attach asks the Linker for those two bindings, and getDependencies reports them.
 * get reads both to call the constructor, so attach must run before get.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
  private Binding<SettingsService> settingsService;
  private Binding<BitmapFactory> bitmapFactory;

  public PinUtils$$InjectAdapter() {
    // true marks the binding as a singleton, matching the @Singleton annotation on PinUtils.
    super("com.adobe.dps.viewer.collectionview.pinning.PinUtils", "members/com.adobe.dps.viewer.collectionview.pinning.PinUtils", true, PinUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", PinUtils.class, PinUtils$$InjectAdapter.class.getClassLoader());
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dps.viewer.image.BitmapFactory", PinUtils.class, PinUtils$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionRequests, Set<Binding<?>> dependencies) {
    // Constructor arguments go into the first set, whereas PinNotificationService's adapter puts
    // its injected field into the second.
    injectionRequests.add(settingsService);
    injectionRequests.add(bitmapFactory);
  }

  @Override
  public PinUtils get() {
    return new PinUtils(settingsService.get(), bitmapFactory.get());
  }

}
