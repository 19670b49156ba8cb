/*
 * Dagger binding that both provides and member-injects ExtensibilityUtils. get calls the
 * no-argument constructor and then injectMembers, which sets the PreferencesService field from the
 * binding that attach resolved. attach must run before get or injectMembers, or the binding is
 * null.
 */
package com.adobe.dps.viewer.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements Provider<ExtensibilityUtils>, MembersInjector<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph reuses the first instance
    // that get builds.
    super("com.adobe.dps.viewer.utils.ExtensibilityUtils", "members/com.adobe.dps.viewer.utils.ExtensibilityUtils", true, com.adobe.dps.viewer.utils.ExtensibilityUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", com.adobe.dps.viewer.utils.ExtensibilityUtils.class, ExtensibilityUtils$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency because it is assigned to a field after construction, not
    // passed to the constructor.
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public ExtensibilityUtils get() {
    com.adobe.dps.viewer.utils.ExtensibilityUtils result = new com.adobe.dps.viewer.utils.ExtensibilityUtils();
    // Without this step the returned instance would keep a null _preferencesService.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }

}
