/*
 * Dagger binding that builds NetworkUtils by constructor injection, passing the SignalFactory and
 * Application resolved by the linker. attach must run before get, because get reads both bindings
 * that attach fills. Both bindings are reported as get dependencies because they are constructor
 * arguments; no member injection follows construction.
 */
package com.adobe.dps.viewer.utils;

import android.app.Application;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code NetworkUtils}
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.NetworkUtils", "members/com.adobe.dps.viewer.utils.NetworkUtils", true, com.adobe.dps.viewer.utils.NetworkUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<com.adobe.dps.viewer.signal.SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", com.adobe.dps.viewer.utils.NetworkUtils.class, NetworkUtils$$InjectAdapter.class.getClassLoader());
    app = (Binding<android.app.Application>) linker.requestBinding("android.app.Application", com.adobe.dps.viewer.utils.NetworkUtils.class, NetworkUtils$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  @Override
  public com.adobe.dps.viewer.utils.NetworkUtils get() {
    // Argument order must match the NetworkUtils constructor: signal factory first, then
    // application.
    return new NetworkUtils(signalFactory.get(), app.get());
  }

}
