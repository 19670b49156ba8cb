/*
 * Both creates and injects SignOutOperation. get calls the no-argument constructor and then
 * injectMembers. injectMembers sets the AuthenticationProvider field and then delegates to the
 * Operation superclass members binding, which attach must have resolved beforehand. Because a
 * provide key is given, other bindings can request SignOutOperation as a dependency, not just have
 * members injected.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Linker binding that creates {@code SignOutOperation} instances, injecting its dependencies.
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation>
    implements Provider<SignOutOperation>, MembersInjector<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // The false flag marks this binding as not singleton, so each get call returns a new
    // operation.
    super("com.adobe.dps.viewer.operation.SignOutOperation", "members/com.adobe.dps.viewer.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public SignOutOperation get() {
    // The protected constructor is reachable because the adapter shares the package. Injection
    // happens right after, so callers of get receive a fully populated object.
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
