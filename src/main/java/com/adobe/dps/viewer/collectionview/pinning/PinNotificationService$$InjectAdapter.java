/*
 * Supplies PinNotificationService objects through Dagger and fills their _pinManager field. attach
 * must run first, because it asks the Linker for the PinManager binding. getDependencies then
 * reports that binding, and get and injectMembers both read from it, and it stays null until
 * attach has run.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements Provider<PinNotificationService>, MembersInjector<PinNotificationService> {
  private Binding<PinManager> _pinManager;

  public PinNotificationService$$InjectAdapter() {
    // The two keys name the provided type and its members-injection entry. false marks the binding
    // as not a singleton, so each get call builds a new service object.
    super("com.adobe.dps.viewer.collectionview.pinning.PinNotificationService", "members/com.adobe.dps.viewer.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", PinNotificationService.class, PinNotificationService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionRequests, Set<Binding<?>> dependencies) {
    dependencies.add(_pinManager);
  }

  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinNotificationService object) {
    // The PinManager is pulled from its binding on every call, so which instance arrives depends
    // on how that binding is scoped.
    object._pinManager = _pinManager.get();
  }

}
