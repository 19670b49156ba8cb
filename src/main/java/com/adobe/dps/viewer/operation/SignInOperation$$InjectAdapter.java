/*
 * Supplies members injection for SignInOperation. attach resolves the AuthenticationProvider
 * binding and the Operation superclass members binding. getDependencies reports both, and
 * injectMembers sets the provider field before handing the object to the superclass binding. Both
 * binding fields stay null until attach runs, so it must come first.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Linker binding that injects the dependencies of {@code SignInOperation} instances.
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation>
    implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    // The null provide key means instances are never built here. SignInOperation needs a username
    // and password, so callers construct it and only its members are injected.
    super(null, "members/com.adobe.dps.viewer.operation.SignInOperation", false, SignInOperation.class);
  }

  /**
   * Obtains a binding for each constructor parameter, field and method.
   */
  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
