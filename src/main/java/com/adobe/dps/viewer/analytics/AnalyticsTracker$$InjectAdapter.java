/*
 * Supplies Dagger with a way to build AnalyticsTracker and fill its five injected fields. The
 * linker first calls attach, which looks up one binding per dependency. getDependencies then
 * reports those bindings so the graph can link them. Later, get or injectMembers pulls an instance
 * from each binding and assigns it to the matching package-visible field. attach must run before
 * get or injectMembers, because until then every binding field is null.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.AlertUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.analytics.AnalyticsTracker
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements Provider<AnalyticsTracker>, MembersInjector<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The provide key is the fully qualified class name and the members key adds the "members/"
    // prefix to it; true marks the binding as singleton, matching the @Singleton on
    // AnalyticsTracker.
    super("com.adobe.dps.viewer.analytics.AnalyticsTracker", "members/com.adobe.dps.viewer.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key must equal the dependency's fully qualified class name for the linker to resolve it
    // to the right binding.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members set and none into getBindings, because the constructor
    // takes no arguments and every dependency arrives through field injection.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    // The no-argument constructor leaves every injected field null until injectMembers on the next
    // line assigns it.
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
