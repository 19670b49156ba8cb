package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected, but which does not
 * depend on other objects via injection.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // true marks a singleton, so the linker keeps one instance.
    super("com.adobe.dps.viewer.utils.SharedPreferencesFactory", "members/com.adobe.dps.viewer.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    // The constructor takes no dependencies, so no attach step is needed.
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
