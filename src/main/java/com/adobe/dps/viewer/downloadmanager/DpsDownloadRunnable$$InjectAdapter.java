package com.adobe.dps.viewer.downloadmanager;

import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using dagger-compiler.  DO NOT EDIT!
 */
public final class DpsDownloadRunnable$$InjectAdapter extends Binding<DpsDownloadRunnable> implements MembersInjector<DpsDownloadRunnable> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<FileUtils> _fileUtils;
  private Binding<EntitlementHelper> _entitlementHelper;

  public DpsDownloadRunnable$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnable", false, DpsDownloadRunnable.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", DpsDownloadRunnable.class, DpsDownloadRunnable$$InjectAdapter.class.getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", DpsDownloadRunnable.class, DpsDownloadRunnable$$InjectAdapter.class.getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", DpsDownloadRunnable.class, DpsDownloadRunnable$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", DpsDownloadRunnable.class, DpsDownloadRunnable$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(DpsDownloadRunnable object) {
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    object._fileUtils = _fileUtils.get();
    object._entitlementHelper = _entitlementHelper.get();
  }

}
