/*
 * Supplies members injection for RefreshOffersOperation. attach resolves two bindings through the
 * Linker: the EntitlementService and the members binding of the Operation superclass.
 * injectMembers then sets the subclass field and delegates to the superclass binding so inherited
 * fields are filled too. attach must run before getDependencies or injectMembers, because both
 * binding fields stay null until it does.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Linker binding that injects the dependencies of {@code RefreshOffersOperation} instances.
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation>
    implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject into an existing instance and never
    // constructs one. The operation is built with its own ContentElement argument and injected
    // afterwards.
    super(null, "members/com.adobe.dps.viewer.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  /**
   * Obtains a binding for each constructor parameter, field and method.
   */
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
