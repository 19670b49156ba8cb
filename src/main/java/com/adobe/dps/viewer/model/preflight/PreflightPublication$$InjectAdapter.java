package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated class to its member injections and dependent bindings.
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  /**
   * The provider key is null because the class has no injectable constructor. This binding only
   * injects members into instances built elsewhere, as init does through the application graph.
   */
  public PreflightPublication$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.model.preflight.PreflightPublication", false, com.adobe.dps.viewer.model.preflight.PreflightPublication.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather a complete list of the transitive dependencies
   * of this type.
   */
  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member dependencies are reported, matching the four instance fields set in
    // injectMembers.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
   * recursively.
   */
  @Override public void injectMembers(com.adobe.dps.viewer.model.preflight.PreflightPublication object) {
    // The static SignalFactory is not set here. PreflightPublication$$StaticInjection handles it.
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }

}
