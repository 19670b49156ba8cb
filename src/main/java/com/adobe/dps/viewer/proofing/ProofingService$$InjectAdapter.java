/*
 * Dagger binding that creates ProofingService and fills its two instance fields. attach resolves
 * the background executor and device-utility bindings through the linker, and getDependencies
 * reports both as members-injection dependencies. get builds the service with its no-argument
 * constructor and then calls injectMembers. The static ProofingUtils field is not set here; a
 * separate static injection class sets it.
 */
package com.adobe.dps.viewer.proofing;

import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements Provider<ProofingService>, MembersInjector<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    // false marks the binding as not singleton, so each get builds a new service.
    super("com.adobe.dps.viewer.proofing.ProofingService", "members/com.adobe.dps.viewer.proofing.ProofingService", false, ProofingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ProofingService.class, ProofingService$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", ProofingService.class, ProofingService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public ProofingService get() {
    ProofingService result = new ProofingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
