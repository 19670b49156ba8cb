/*
 * Dagger members injector for SharedResourceUpdateCheckOperation. attach resolves bindings for its
 * two injected services and for Operation's members. injectMembers then sets those services on an
 * operation that is already built and passes the object on to the superclass injector. Because
 * injectMembers reads the stored bindings, attach must run first.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<SharedResourceUpdateCheckOperation> implementation which satisfies
 * Dagger's infrastructure requirements:
 * - Injects the annotated fields.
 * - Notifies the base implementation.
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation> {
  /**
   * Null until attach runs; injectMembers reads them through get().
   */
  private Binding<SettingsService> _settingsService;
  private Binding<EntitlementHelper> _entitlementHelper;

  private Binding<Operation> supertype;

  public SharedResourceUpdateCheckOperation$$InjectAdapter() {
    // There is only a members key and no provide key, and it is not a singleton, so callers
    // construct the operation themselves and pass it in.
    super(null, "members/com.adobe.dps.viewer.operation.update.SharedResourceUpdateCheckOperation", false,
        SharedResourceUpdateCheckOperation.class);
  }

  /**
   * Used internally to link bindings/provider together at runtime
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.adobe.dps.viewer.configuration.SettingsService", SharedResourceUpdateCheckOperation.class,
        SharedResourceUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
        "com.adobe.dps.viewer.entitlement.EntitlementHelper", SharedResourceUpdateCheckOperation.class,
        SharedResourceUpdateCheckOperation$$InjectAdapter.class.getClassLoader());

    // The members/ key selects Operation's field injector, so fields declared in the superclass
    // are filled as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation",
        SharedResourceUpdateCheckOperation.class,
        SharedResourceUpdateCheckOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members set and getBindings stays empty, since nothing is
    // built through a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceUpdateCheckOperation object) {
    object._settingsService = _settingsService.get();
    object._entitlementHelper = _entitlementHelper.get();

    // Own fields first, then the superclass's.
    supertype.injectMembers(object);
  }

}
