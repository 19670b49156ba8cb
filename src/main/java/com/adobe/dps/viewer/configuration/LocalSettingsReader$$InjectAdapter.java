package com.adobe.dps.viewer.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is used by Dagger to create and inject the LocalSettingsReader (plus members) objects.
 * This class is generated automatically by Dagger and should never be modified manually.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  /**
   * Context is the only dependency, supplied to the constructor.
   */
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The singleton flag matches @Singleton on LocalSettingsReader.
    super("com.adobe.dps.viewer.configuration.LocalSettingsReader", "members/com.adobe.dps.viewer.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class, LocalSettingsReader$$InjectAdapter.class.getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a get binding because it is a constructor argument, not an injected field.
    getBindings.add(context);
  }

  @Override public LocalSettingsReader get() {
    // Construction is the whole injection. The class has no @Inject fields, so no MembersInjector
    // is implemented.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
