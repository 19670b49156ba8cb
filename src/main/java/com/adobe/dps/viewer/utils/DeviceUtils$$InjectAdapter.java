/*
 * Dagger binding that builds a DeviceUtils and fills its three injected fields. The linker first
 * calls attach to resolve the Resources, SettingsService and PreferencesService bindings, so
 * attach must run before get or injectMembers.
 */
package com.adobe.dps.viewer.utils;

import android.content.res.Resources;

import com.adobe.dps.viewer.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DeviceUtils}.
 * Provides instances and injects the members of the provided class.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
    implements Provider<DeviceUtils>,
               MembersInjector<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The two keys register this adapter for both the provided type and its members injection. The
    // true flag marks the binding as a singleton, which matches the @Singleton on DeviceUtils.
    super("com.adobe.dps.viewer.utils.DeviceUtils", "members/com.adobe.dps.viewer.utils.DeviceUtils", true, DeviceUtils.class);
  }

  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified key, using this adapter's class loader.
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, DeviceUtils$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", DeviceUtils.class, DeviceUtils$$InjectAdapter.class.getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", DeviceUtils.class, DeviceUtils$$InjectAdapter.class.getClassLoader());
  }

  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three dependencies are members dependencies, because DeviceUtils has a no-argument
    // constructor and receives them only through field injection.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    // Constructs through the empty constructor, then fills the fields, so a caller of get never
    // sees an instance with unset fields.
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }

}
