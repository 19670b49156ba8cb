/*
 * Dagger provider binding for ExceptionUtils. attach resolves the NetworkUtils and FileUtils
 * bindings, and getDependencies lists them as dependencies needed at get time. get then builds a
 * new ExceptionUtils from their current values through its constructor. attach must run before
 * get.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so Dagger keeps the instance from the
    // first get instead of building a new one on each request.
    super("com.adobe.dps.viewer.utils.ExceptionUtils", "members/com.adobe.dps.viewer.utils.ExceptionUtils", true, com.adobe.dps.viewer.utils.ExceptionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", com.adobe.dps.viewer.utils.ExceptionUtils.class, ExceptionUtils$$InjectAdapter.class.getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", com.adobe.dps.viewer.utils.ExceptionUtils.class, ExceptionUtils$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // They go into getBindings rather than injectMembersBindings because they are constructor
    // arguments, not injected fields.
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override
  public ExceptionUtils get() {
    return new ExceptionUtils(networkUtils.get(), fileUtils.get());
  }

}
