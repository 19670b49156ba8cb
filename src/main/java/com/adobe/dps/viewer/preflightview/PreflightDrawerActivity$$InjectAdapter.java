/*
 * Supplies PreflightDrawerActivity instances to the Dagger object graph and fills their injected
 * fields. attach looks up the bindings for PreferencesService and for DpsActivity's members.
 * getDependencies reports both as field-injection dependencies. get and injectMembers then use
 * them, so attach must run first or both fields are still null.
 */
package com.adobe.dps.viewer.preflightview;

import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements Provider<PreflightDrawerActivity>, MembersInjector<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The first key names the type for providing it and the members/ key names it for field
    // injection; false marks the binding as not a singleton, so each get builds a new activity.
    super("com.adobe.dps.viewer.preflightview.PreflightDrawerActivity", "members/com.adobe.dps.viewer.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PreflightDrawerActivity.class, PreflightDrawerActivity$$InjectAdapter.class.getClassLoader());
    // Requests the superclass's members binding so inherited injected fields are filled too; the
    // false flag accepts DpsActivity even if it declares none.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", PreflightDrawerActivity.class, PreflightDrawerActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    // Own field first, then the inherited fields through the superclass binding.
    supertype.injectMembers(object);
  }

}
