/*
 * Supplies EntityFactory instances to a Dagger 1 object graph and fills the factory's four
 * injected fields: the object graph, the operation factory, the settings service and the HTTP
 * helper. The linker must call attach first, so that each field binding is resolved before get or
 * injectMembers reads it. getDependencies reports all four bindings as member-injection
 * dependencies, because they are assigned to fields rather than passed to the constructor. get
 * builds the factory with its no-argument constructor and then injects its members.
 */
package com.adobe.dps.viewer.model.factory;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
  implements Provider<EntityFactory>, MembersInjector<EntityFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public EntityFactory$$InjectAdapter() {
    // The first key serves provision and the second serves member injection; true marks the
    // binding as a singleton, which matches the factory's @Singleton annotation.
    super(
        "com.adobe.dps.viewer.model.factory.EntityFactory",
        "members/com.adobe.dps.viewer.model.factory.EntityFactory",
        true,
        EntityFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each requestBinding call names EntityFactory as the requiring type, so an unresolved key is
    // reported against the factory.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
        "dagger.ObjectGraph",
        EntityFactory.class,
        EntityFactory$$InjectAdapter.class.getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.adobe.dps.viewer.operation.OperationFactory",
        EntityFactory.class,
        EntityFactory$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.adobe.dps.viewer.configuration.SettingsService",
        EntityFactory.class,
        EntityFactory$$InjectAdapter.class.getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.HttpUtils",
        EntityFactory.class,
        EntityFactory$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The set for get-time dependencies stays empty because the constructor takes no arguments.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntityFactory object) {
    // These fields are package-private in EntityFactory, so this adapter sets them directly; a
    // binding still null because attach never ran fails here.
    object._applicationGraph = _applicationGraph.get();
    object._operationFactory = _operationFactory.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }

}
