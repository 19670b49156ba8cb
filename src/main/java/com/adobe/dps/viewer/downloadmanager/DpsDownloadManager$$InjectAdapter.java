/*
 * Supplies DpsDownloadManager instances to the Dagger graph as a singleton and fills their three
 * injected fields. attach looks up the bindings for the runnable factory, the logging service and
 * the network utilities, and getDependencies reports them as field dependencies. get builds a
 * manager with its no-argument constructor and then calls injectMembers, which copies one value
 * from each binding into the manager's fields. attach has to run first, because the binding fields
 * stay null until then.
 */
package com.adobe.dps.viewer.downloadmanager;

import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.downloadmanager.DpsDownloadManager
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements Provider<DpsDownloadManager>, MembersInjector<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<NetworkUtils> _networkUtils;

  public DpsDownloadManager$$InjectAdapter() {
    super("com.adobe.dps.viewer.downloadmanager.DpsDownloadManager", "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names DpsDownloadManager as the requester and uses this class's loader to find
    // the target binding.
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", DpsDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members set rather than the get set because they feed fields, not
    // constructor arguments.
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
    object._networkUtils = _networkUtils.get();
  }

}
