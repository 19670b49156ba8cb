/*
 * Fills the six service fields of EntityUpdateCheckOperation through Dagger members injection,
 * then passes the same object to the Operation members binding so the superclass's injected fields
 * are set too. The linker calls attach first to resolve one Binding per dependency and reads
 * getDependencies to walk the graph. Only after that may injectMembers run, because it reads the
 * bindings that attach stored. The adapter never builds an operation; the caller constructs one
 * and hands it in to have its fields set.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<EntityUpdateCheckOperation> implementation which satisfies
 * Dagger's infrastructure requirements:
 * - Injects the annotated fields.
 * - Notifies the base implementation.
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation>
    implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<EntityDeliveryServiceParser> _entityParser;

  /**
   * Members binding of the superclass, used to fill the fields declared above
   * EntityUpdateCheckOperation after this class's own fields.
   */
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // There is a null provide key and only a members key, so this binding can inject an existing
    // instance but cannot be asked to create one. The false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
  }

  /**
   * Used internally to link bindings/provider together at runtime
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.dps.viewer.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", EntityUpdateCheckOperation.class, EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader());

    // The members/ prefix makes this resolve Operation's field injector rather than a provider of
    // Operation instances.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/com.adobe.dps.viewer.operation.Operation", EntityUpdateCheckOperation.class,
        EntityUpdateCheckOperation$$InjectAdapter.class.getClassLoader(), false, true);

  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into getBindings, which fits an adapter
    // that only assigns fields and has no constructor to call.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._entitlementHelper = _entitlementHelper.get();
    object._entityParser = _entityParser.get();

    // Runs after the subclass fields are assigned, so the superclass's injected fields are set
    // last.
    supertype.injectMembers(object);
  }

}
