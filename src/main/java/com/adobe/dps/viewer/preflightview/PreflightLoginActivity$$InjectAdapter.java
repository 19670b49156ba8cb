/*
 * Supplies PreflightLoginActivity instances to the Dagger object graph and fills their injected
 * fields. attach resolves bindings for PreferencesService, ExternalIntentHandler, PreflightModel
 * and PinManager, plus DpsActivity's members binding. getDependencies declares all of them as
 * field-injection dependencies. get builds the activity with its no-argument constructor and
 * injects it, and injectMembers sets the four fields before delegating to the superclass binding.
 * attach must run before get or injectMembers, or the bindings are still null.
 */
package com.adobe.dps.viewer.preflightview;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements Provider<PreflightLoginActivity>, MembersInjector<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    // The members/ key identifies the binding used for field injection; false means it is not a
    // singleton, so each get yields a fresh activity.
    super("com.adobe.dps.viewer.preflightview.PreflightLoginActivity", "members/com.adobe.dps.viewer.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and PreflightLoginActivity is passed as the class
    // that requires it.
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PreflightLoginActivity.class, PreflightLoginActivity$$InjectAdapter.class.getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dps.viewer.utils.ExternalIntentHandler", PreflightLoginActivity.class, PreflightLoginActivity$$InjectAdapter.class.getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dps.viewer.preflightview.PreflightModel", PreflightLoginActivity.class, PreflightLoginActivity$$InjectAdapter.class.getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", PreflightLoginActivity.class, PreflightLoginActivity$$InjectAdapter.class.getClassLoader());
    // Covers fields inherited from DpsActivity; the false flag accepts the superclass even if it
    // declares no injected fields.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", PreflightLoginActivity.class, PreflightLoginActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // None of these goes into getBindings because construction needs no arguments; they are only
    // needed for injecting fields.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // Own fields are set first, then the superclass binding fills the inherited ones.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    supertype.injectMembers(object);
  }

}
