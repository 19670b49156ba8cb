/*
 * Creates DynamicBanner objects for Dagger's object graph and fills in their injected fields.
 * attach looks up two bindings from the linker: the entity parser, and the members binding of
 * DynamicContent. get builds a banner with the no-argument constructor and passes it to
 * injectMembers. injectMembers sets _entityParser and then lets the supertype binding fill the
 * inherited fields. attach must run before get or injectMembers, because both binding fields start
 * as null.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner> implements Provider<DynamicBanner>, MembersInjector<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.DynamicBanner", "members/com.adobe.dps.viewer.model.DynamicBanner", false, DynamicBanner.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", DynamicBanner.class, DynamicBanner$$InjectAdapter.class.getClassLoader());
    // The "members/" key asks only for field injection of DynamicContent, not for a binding that
    // constructs one.
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.adobe.dps.viewer.model.DynamicContent", DynamicBanner.class, DynamicBanner$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set and none into getBindings, since the constructor takes
    // no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBanner get() {
    DynamicBanner result = new DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBanner object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
