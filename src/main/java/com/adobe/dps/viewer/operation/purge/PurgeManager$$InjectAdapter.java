/*
 * Supplies PurgeManager instances to the Dagger linker. attach resolves one binding per
 * constructor argument, getDependencies reports those bindings so the linker can link them, and
 * get builds a PurgeManager from their values. attach must run before get, because the binding
 * fields stay null until then.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code PurgeManager} for injection.
 */
public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager>
    implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton annotation on
    // PurgeManager.
    super("com.adobe.dps.viewer.operation.purge.PurgeManager", "members/com.adobe.dps.viewer.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified type name, and PurgeManager.class is given as the type that
    // needs it.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to injectMembersBindings, because the shown PurgeManager receives all of
    // its dependencies through its constructor.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
    // The argument order must match the PurgeManager constructor's parameters: settings, executor,
    // operation factory, file utils, database utils.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }

}
