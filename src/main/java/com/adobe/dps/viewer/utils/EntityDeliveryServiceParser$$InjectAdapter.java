package com.adobe.dps.viewer.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntityDeliveryServiceParser$$InjectAdapter extends Binding<EntityDeliveryServiceParser>
    implements
        Provider<EntityDeliveryServiceParser>,
        MembersInjector<EntityDeliveryServiceParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntityDeliveryServiceParser$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on the class.
    super(
        "com.adobe.dps.viewer.utils.EntityDeliveryServiceParser",
        "members/com.adobe.dps.viewer.utils.EntityDeliveryServiceParser",
        true,
        EntityDeliveryServiceParser.class
    );
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // attach must run before injectMembers, which reads the binding obtained here.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding(
        "com.fasterxml.jackson.core.JsonFactory",
        EntityDeliveryServiceParser.class,
        EntityDeliveryServiceParser$$InjectAdapter.class.getClassLoader()
    );
  }

  /**
   * Used internally retrieve the transitive dependencies
   * according to their dependency graph.
   */
  @Override public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings
  ) {
    // The factory is a field dependency, not a constructor argument, so it goes in the members
    // set.
    injectMembersBindings.add(_jsonFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@link Provider#get()}.
   */
  @Override public EntityDeliveryServiceParser get() {
    // The no-arg constructor leaves _jsonFactory null; injectMembers must run before any parse
    // call.
    EntityDeliveryServiceParser result = new EntityDeliveryServiceParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@link MembersInjector#injectMembers(Object)}.
   */
  @Override public void injectMembers(EntityDeliveryServiceParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
