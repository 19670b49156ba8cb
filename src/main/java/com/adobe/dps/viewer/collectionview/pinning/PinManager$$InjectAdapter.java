/*
 * Supplies PinManager to a Dagger object graph. attach asks the Linker for a binding for each of
 * the eleven constructor dependencies. getDependencies hands those bindings back so the graph can
 * link and check them, and get builds a PinManager from their current values. The binding fields
 * stay null until attach has run, so the Linker must call attach before either of the other two
 * methods.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ActivityLifecycleService;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as the graph's binding for PinManager and as a javax.inject Provider, so callers can
 * obtain instances through get.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;
  private Binding<ThreadUtils> threadUtils;

  public PinManager$$InjectAdapter() {
    // The first key is the one consumers request and the second is the members-injection key. True
    // marks the binding as singleton, in line with the @Singleton on PinManager, and
    // PinManager.class is recorded as the requiring type.
    super("com.adobe.dps.viewer.collectionview.pinning.PinManager", "members/com.adobe.dps.viewer.collectionview.pinning.PinManager", true, PinManager.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name and names PinManager as
    // the type that needs it. It passes this adapter's class loader so the dependency's own
    // adapter can be loaded.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.dps.viewer.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", PinManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally collect dependencies according to the
   * dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // PinManager has only constructor dependencies, so every binding goes into getBindings and
    // injectMembersBindings is left untouched.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
    getBindings.add(threadUtils);
  }

  /**
   * Used internally to provide an injected instance.
   */
  @Override
  public PinManager get() {
    // Arguments must stay in the order of PinManager's constructor parameters. Each call builds a
    // fresh instance, and reuse of a single instance comes from the singleton flag passed in the
    // constructor.
    return new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get(), threadUtils.get());
  }

}
