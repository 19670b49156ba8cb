/*
 * Dagger adapter that fills the injected BindingsFactory field of OverlayBindingActionService.
 * attach looks up that dependency through the linker, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies its current value into the target, so
 * attach must run before injectMembers.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService> {
  private Binding<BindingsFactory> _bindingsFactory;

  public OverlayBindingActionService$$InjectAdapter() {
    // A null provide key with a members key registers this only for members injection, not as a
    // provider of instances.
    super(null, "members/com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }

  @Override
  public void attach(Linker linker) {
    _bindingsFactory = (Binding<BindingsFactory>) linker.requestBinding("com.adobe.dps.viewer.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, OverlayBindingActionService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bindingsFactory);
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    // The binding field is still null until attach has run.
    object._bindingsFactory = _bindingsFactory.get();
  }
}
