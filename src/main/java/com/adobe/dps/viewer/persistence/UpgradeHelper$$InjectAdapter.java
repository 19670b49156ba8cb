/*
 * Dagger 1 binding adapter that builds an UpgradeHelper and fills its seven injected fields. The
 * linker calls attach first, which resolves one binding per dependency and keeps it in a field.
 * getDependencies then reports all seven bindings as members-injection dependencies. get creates
 * the helper with its no-argument constructor and passes it to injectMembers, which copies each
 * binding's current value into the helper's package-private field of the same name.
 */
package com.adobe.dps.viewer.persistence;

import com.adobe.dps.viewer.analytics.AnalyticsAppEvents;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;
import com.adobe.dps.viewer.utils.StorageUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<UpgradeHelper>} implementation which allows the graph to inject dependencies for
 * {@code UpgradeHelper}. See {@link #getDependencies getDependencies()} for a list of injected
 * dependencies, and {@link #injectMembers injectMembers()} for how they are injected.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements
    Provider<UpgradeHelper>, MembersInjector<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService>       _entitlementService;
  private Binding<FileUtils>                _fileUtils;
  private Binding<BackgroundExecutor>       _backgroundExecutor;
  private Binding<StorageUtils>             _storageUtils;
  private Binding<SettingsService>          _settingsService;
  private Binding<AnalyticsAppEvents>       _appEvents;

  public UpgradeHelper$$InjectAdapter() {
    super("com.adobe.dps.viewer.persistence.UpgradeHelper",
        "members/" + "com.adobe.dps.viewer.persistence.UpgradeHelper", true,
        UpgradeHelper.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified class name as its key, names UpgradeHelper
    // as the requiring class and uses this adapter's class loader. Until attach runs, every
    // binding field is null, so get and injectMembers would throw NullPointerException.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.SharedPreferencesFactory", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "com.adobe.dps.viewer.entitlement.EntitlementService", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils",
        UpgradeHelper.class, UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.StorageUtils", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.adobe.dps.viewer.configuration.SettingsService", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
    _appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding(
        "com.adobe.dps.viewer.analytics.AnalyticsAppEvents", UpgradeHelper.class,
        UpgradeHelper$$InjectAdapter.class.getClassLoader());
  }

  /**
   * The injects set is left empty because the constructor takes no arguments. All seven bindings
   * go into injectMembers, since they are used only to fill fields.
   */
  @Override public void getDependencies(Set<Binding<?>> injects, Set<Binding<?>> injectMembers) {
    injectMembers.add(_sharedPreferencesFactory);
    injectMembers.add(_entitlementService);
    injectMembers.add(_fileUtils);
    injectMembers.add(_backgroundExecutor);
    injectMembers.add(_storageUtils);
    injectMembers.add(_settingsService);
    injectMembers.add(_appEvents);
  }

  /**
   * A new instance is built on each call, and its fields are filled before it is returned. Reuse
   * of one instance comes from the singleton flag passed to the Binding constructor.
   */
  @Override public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UpgradeHelper object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._appEvents = _appEvents.get();
  }
}
