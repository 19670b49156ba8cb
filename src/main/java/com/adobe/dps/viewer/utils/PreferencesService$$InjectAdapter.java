/*
 * Dagger binding that builds PreferencesService. attach resolves the SharedPreferencesFactory
 * binding, getDependencies reports it so the graph can link and check it, and get constructs a new
 * service from that factory's instance, so attach must run before get.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected and whose injectable
 * constructor depends on other objects.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
    implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // PreferencesService.
    super("com.adobe.dps.viewer.utils.PreferencesService", "members/com.adobe.dps.viewer.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }

}
