/*
 * Dagger binding that creates PreflightModel instances and fills their seven injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its type-name key.
 * getDependencies then reports those bindings, and get or injectMembers takes a value from each
 * and writes it straight into the model's package-private fields. attach must run before
 * injectMembers or get, because every binding field is null until then.
 */
package com.adobe.dps.viewer.preflightview;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.utils.AmasParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PreflightModel}.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements Provider<PreflightModel>, MembersInjector<PreflightModel> {
  /**
   * Each field holds the linker's binding for one PreflightModel dependency; it is set in attach
   * and read in injectMembers.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PreferencesService> _preferencesService;

  public PreflightModel$$InjectAdapter() {
    // Passes the key the model is provided under, the key used for members injection, true so the
    // binding is treated as a singleton, and the class that requires it.
    super("com.adobe.dps.viewer.preflightview.PreflightModel", "members/com.adobe.dps.viewer.preflightview.PreflightModel", true, PreflightModel.class);
  }

  /**
   * Requests the bindings for the injected fields.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the bare fully qualified type name, with PreflightModel named as the requester
    // and this adapter's class loader used for the lookup.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _amasParser = (Binding<AmasParser>) linker.requestBinding("com.adobe.dps.viewer.utils.AmasParser", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PreflightModel.class, PreflightModel$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Adds the bindings needed by injectMembers(...) to the dependency set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into getBindings. The model is built
    // with its no-argument constructor and receives every dependency through fields.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Injects the fields of the given {@link PreflightModel}.
   */
  @Override
  public void injectMembers(PreflightModel object) {
    // These direct assignments compile only because the target fields are package-private and this
    // adapter is in the same package.
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
    object._preferencesService = _preferencesService.get();
  }

  /**
   * Used internally to provide instances for the javax.inject.Provider<PreflightModel> annotated the same
   * as this binding.
   */
  @Override
  public PreflightModel get() {
    // Construction and injection are separate steps: the no-argument constructor runs first, and
    // then the seven injected fields are assigned from the bindings.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }
}
