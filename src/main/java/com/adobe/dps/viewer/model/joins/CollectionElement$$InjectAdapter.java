/*
 * Builds CollectionElement instances for the Dagger object graph and fills in their injected
 * fields. The linker calls attach first to resolve the signal factory, background executor and
 * entity factory bindings by key. getDependencies reports all three as members-injection
 * dependencies only, because the instance is made with the no-argument constructor. get and
 * injectMembers then assign each resolved value to the matching package-visible field. The
 * instance comes back with no signal, because postConstruct is not called here.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements Provider<CollectionElement>, MembersInjector<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.joins.CollectionElement", "members/com.adobe.dps.viewer.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override
  public void attach(Linker linker) {
    // Every binding is requested with CollectionElement as the requester and this adapter's class
    // loader, so they must be resolved before get or injectMembers runs.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", CollectionElement.class, CollectionElement$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionElement.class, CollectionElement$$InjectAdapter.class.getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CollectionElement.class, CollectionElement$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public CollectionElement get() {
    // The no-argument constructor marks the new element as already persisted.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }
}
