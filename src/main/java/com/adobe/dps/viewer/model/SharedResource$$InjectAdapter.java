/*
 * Supplies SharedResource instances to a Dagger object graph. attach asks the linker for the
 * members binding of Entity, and getDependencies reports it. get builds a SharedResource with its
 * no-argument constructor, then passes it to injectMembers, which hands all member injection to
 * that Entity binding. attach must run before get or injectMembers, since supertype stays null
 * until then.
 */
package com.adobe.dps.viewer.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements Provider<SharedResource>, MembersInjector<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.SharedResource", "members/com.adobe.dps.viewer.model.SharedResource", false, SharedResource.class);
  }

  @Override public void attach(Linker linker) {
    // Requests the members binding of the superclass, so fields declared on Entity are injected on
    // each SharedResource this adapter produces.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dps.viewer.model.Entity", SharedResource.class, SharedResource$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public SharedResource get() {
    SharedResource result = new SharedResource();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }

}
