package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.model.Entity
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements Provider<Entity>, MembersInjector<Entity> {
	/**
	 * Resolved in attach and read in injectMembers; attach must run first.
	 */
	private Binding<SignalFactory> signalFactory;
	private Binding<BackgroundExecutor> backgroundExecutor;
	private Binding<OperationFactory> operationFactory;
	private Binding<EntityFactory> entityFactory;

  public Entity$$InjectAdapter() {
    // The provide key and the members key. false means not a singleton, so each get creates a new
    // instance.
    super("com.adobe.dps.viewer.model.Entity<T>", "members/com.adobe.dps.viewer.model.Entity", false, Entity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only invoked by
   * the injector.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
	  // Each key string must name the exact type of the matching @Inject field in Entity.
	  signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", Entity.class, Entity$$InjectAdapter.class.getClassLoader());
	  backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", Entity.class, Entity$$InjectAdapter.class.getClassLoader());
	  operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", Entity.class, Entity$$InjectAdapter.class.getClassLoader());
	  entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", Entity.class, Entity$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Adds the bindings needed to inject members of this type.
   * This method is only invoked by the injector.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members-injection dependencies; construction itself uses only the no-arg
    // constructor.
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(backgroundExecutor);
    injectMembersBindings.add(operationFactory);
    injectMembersBindings.add(entityFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   * This method is only invoked by the injector. Do not invoke
   * it yourself.
   */
  @Override
  public Entity get() {
    // The no-arg constructor marks the instance as persisted and not sideloaded; postConstruct is
    // not called here.
    Entity result = new Entity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance. This
   * method is only invoked by the injector.
   */
  @Override
  public void injectMembers(Entity object) {
	  // Assigns the package-private @Inject fields directly, which only works because this class
	  // shares Entity's package.
	  object._signalFactory = signalFactory.get();
	  object._executor = backgroundExecutor.get();
	  object._operationFactory = operationFactory.get();
	  object._entityFactory = entityFactory.get();
  }
}
