/*
 * Supplies Dagger 1 with the wiring for CQMContext: attach() asks the Linker for a binding per
 * injected field plus the superclass members binding, getDependencies() reports those same
 * bindings, and injectMembers() copies each resolved value into the matching package-private field
 * of CQMContext before handing the object to the CQMCordovaPlugin members binding. attach() must
 * run before get() or injectMembers(), because those read the binding fields it fills in.
 */
package com.adobe.dps.viewer.extensibility.context;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.extensibility.context.CQMContext's members.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
        implements Provider<CQMContext>, MembersInjector<CQMContext> {
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<PinManager> _pinManager;
  /**
   * Members binding for the superclass, so fields that CQMCordovaPlugin declares are injected as
   * well.
   */
  private Binding<CQMCordovaPlugin> supertype;

  /**
   * Passes the provide key, the "members/" key, false for the singleton flag (so get() builds a
   * new instance on each call) and the class that requires this binding.
   */
  public CQMContext$$InjectAdapter() {
    super("com.adobe.dps.viewer.extensibility.context.CQMContext", "members/com.adobe.dps.viewer.extensibility.context.CQMContext", false, CQMContext.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, looked up through this adapter's class loader,
    // with CQMContext recorded as the class that asked for it.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader());
    // The two extra arguments mark this as a library binding that may have no injections of its
    // own, so a superclass without @Inject fields does not fail linking.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.adobe.dps.viewer.extensibility.CQMCordovaPlugin", CQMContext.class, CQMContext$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings count as members-injection dependencies, because the values go into fields
    // and not into constructor parameters.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMContext get() {
    // Builds the instance with its no-argument constructor and then fills its fields.
    CQMContext result = new CQMContext();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMContext object) {
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._pinManager = _pinManager.get();
    // The superclass fields are injected last, after this class's own fields are set.
    supertype.injectMembers(object);
  }
}
