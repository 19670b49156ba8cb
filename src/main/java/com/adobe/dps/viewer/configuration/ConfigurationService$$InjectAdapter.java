/*
 * Builds a ConfigurationService for Dagger by calling its no-argument constructor and then
 * assigning its three package-visible fields. attach resolves bindings for ConfigurationParser,
 * SharedPreferencesFactory and HttpUtils. getDependencies reports them so the graph can check
 * them, and injectMembers takes one instance from each.
 */
package com.adobe.dps.viewer.configuration;

import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is used by Dagger to create and inject the ConfigurationService (plus members) objects.
 * This class is generated automatically by Dagger and should never be modified manually.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements Provider<ConfigurationService>, MembersInjector<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching the Singleton annotation on
    // ConfigurationService; the second key is its members-injection key.
    super("com.adobe.dps.viewer.configuration.ConfigurationService", "members/com.adobe.dps.viewer.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Until the linker calls attach, all three binding fields are null, so get or injectMembers
    // would fail.
    _configParser = (Binding<ConfigurationParser>)linker.requestBinding("com.adobe.dps.viewer.configuration.ConfigurationParser", ConfigurationService.class, ConfigurationService$$InjectAdapter.class.getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.adobe.dps.viewer.utils.SharedPreferencesFactory", ConfigurationService.class, ConfigurationService$$InjectAdapter.class.getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", ConfigurationService.class, ConfigurationService$$InjectAdapter.class.getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings rather than getBindings because they are filled as
    // fields, not passed to the constructor.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationService object) {
    // The fields are assigned directly, which is why ConfigurationService keeps them
    // package-visible rather than private.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
