package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the generated class to its member injections and dependent bindings.
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount> implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  /**
   * The provider key and the members key both name MasterAccount, so this binding can create
   * instances and also inject existing ones.
   */
  public MasterAccount$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.preflight.MasterAccount", "members/com.adobe.dps.viewer.model.preflight.MasterAccount", false, com.adobe.dps.viewer.model.preflight.MasterAccount.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather a complete list of the transitive dependencies
   * of this type.
   */
  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported, because construction uses the no-arg constructor and
    // needs nothing.
    injectMembersBindings.add(_executor);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override public com.adobe.dps.viewer.model.preflight.MasterAccount get() {
    // The no-arg constructor leaves id, title and both lists null until they are set elsewhere.
    com.adobe.dps.viewer.model.preflight.MasterAccount result = new com.adobe.dps.viewer.model.preflight.MasterAccount();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
   * recursively.
   */
  @Override public void injectMembers(com.adobe.dps.viewer.model.preflight.MasterAccount object) {
    // Only the instance executor is set here. The static PersistenceManager comes from
    // MasterAccount$$StaticInjection.
    object._executor = _executor.get();
  }

}
