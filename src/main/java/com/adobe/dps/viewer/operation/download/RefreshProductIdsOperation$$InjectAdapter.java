/*
 * Dagger members injector for RefreshProductIdsOperation: it fills the operation's five injected
 * service fields, then hands the object to the Operation superclass binding so inherited injected
 * fields are filled too. It never creates an operation; it only injects into one built elsewhere.
 * The linker must call attach before injectMembers, because attach resolves the six bindings that
 * injectMembers reads. getDependencies reports the same six so the graph can link and check them.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of {@link RefreshProductIdsOperation}.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // The provide key is null and only the members key is given, so this binding injects fields
    // into an operation built with its Article constructor argument instead of constructing one;
    // the false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each service is looked up with its fully qualified class name as the key, and the operation
    // class is recorded as the requester.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader());
	// The members/ key asks for the superclass's field injector rather than a provider of
	// Operation; the first trailing false means the superclass need not declare injected fields of
	// its own.
	supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", RefreshProductIdsOperation.class, RefreshProductIdsOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into the get set, because this binding is
    // only used to inject fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    // Each get() resolves an instance from its linked binding; calling this before attach would
    // dereference a null binding field.
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    object._entityParser = _entityParser.get();
    object._entitlementHelper = _entitlementHelper.get();
    // Superclass fields are injected last, after this class's own five fields.
    supertype.injectMembers(object);
  }
}
