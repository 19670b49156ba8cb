/*
 * Supplies PagedChunk instances and fills their injected fields for the Dagger 1 object graph.
 * attach must run first: it asks the Linker for one binding per dependency and stores them in the
 * fields. getDependencies then reports those same bindings as members-injection dependencies. get
 * creates a PagedChunk with its no-argument constructor and passes it to injectMembers, which
 * copies each binding's current value into the matching field. Calling get or injectMembers before
 * attach would dereference null bindings.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from {@code PagedChunk}'s dependencies to its members.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk>
    implements Provider<PagedChunk>, MembersInjector<PagedChunk> {
  /**
   * One binding per injected instance field of PagedChunk; each stays null until attach stores
   * what the Linker returns.
   */
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntitlementHelper> _entitlementHelper;

  /**
   * Creates a binding from {@code PagedChunk}'s dependencies to its
   * members.
   */
  public PagedChunk$$InjectAdapter() {
    // Registers the class name as provide key and the members/ prefixed name as members key; the
    // false flag means the binding is not a singleton, so each get call builds a new PagedChunk.
    super("com.adobe.dps.viewer.model.PagedChunk", "members/com.adobe.dps.viewer.model.PagedChunk", false, PagedChunk.class);
  }

  /**
   * Links the dependency bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as key, names PagedChunk as
    // the requester, and passes this class's loader for the lookup; the cast is needed because the
    // Linker returns an untyped binding.
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExceptionUtils", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", PagedChunk.class, PagedChunk$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled: PagedChunk is built with its no-argument
    // constructor, so there are no constructor dependencies to add to getBindings.
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * Returns a fully-injected instance of {@code PagedChunk}.
   */
  @Override
  public PagedChunk get() {
    // The no-argument constructor marks the instance as already persisted; injectMembers then sets
    // its fields before the instance is returned.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(PagedChunk object) {
    // Fields are assigned directly, in the order the bindings were requested; each value is
    // whatever that dependency's binding yields at this moment.
    object._exceptionUtils = _exceptionUtils.get();
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
