/*
 * Dagger members injector for PurchaseOperation. attach looks up bindings for the purchasing
 * service, the entitlement service and Operation's own members, and injectMembers copies their
 * values into the operation's package-private fields.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link PurchaseOperation}.
 *
 */
public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation>
    implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // The null provide key means this binding only injects members into an existing
    // PurchaseOperation and never constructs one.
    super(null, "members/com.adobe.dps.viewer.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.adobe.dps.viewer.purchasing.PurchasingService", PurchaseOperation.class, PurchaseOperation$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", PurchaseOperation.class, PurchaseOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", PurchaseOperation.class, PurchaseOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * All three bindings are reported as members-injection dependencies so the linker can check
   * them; getBindings stays empty because nothing is constructed here.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    // Operation's injected members are filled last through the supertype binding, so one call
    // injects both levels of the hierarchy.
    supertype.injectMembers(object);
  }
}
