/*
 * Dagger members injector for RefreshEntitlementsOperation. attach resolves bindings for
 * EntitlementService, LoggingService and the members of Operation, and getDependencies reports
 * them so the linker can check the graph. injectMembers writes the two services into the
 * operation's package-private fields and then injects Operation's own members.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link RefreshEntitlementsOperation}.
 *
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation>
    implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding only injects an operation
    // that already exists; it never creates one.
    super(null, "members/com.adobe.dps.viewer.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", RefreshEntitlementsOperation.class, RefreshEntitlementsOperation$$InjectAdapter.class.getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", RefreshEntitlementsOperation.class, RefreshEntitlementsOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", RefreshEntitlementsOperation.class, RefreshEntitlementsOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  /**
   * attach must have run first; until then these binding fields are null and calling get on them
   * would throw NullPointerException.
   */
  @Override public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }
}
