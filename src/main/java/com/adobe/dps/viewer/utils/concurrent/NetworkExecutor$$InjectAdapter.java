/*
 * Lets Dagger supply NetworkExecutor instances: the binding is registered under the class's
 * provide and members keys, and get() creates each one through the no-argument constructor.
 */
package com.adobe.dps.viewer.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {

  public NetworkExecutor$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.concurrent.NetworkExecutor", "members/com.adobe.dps.viewer.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }

  @Override
  public NetworkExecutor get()  {
    NetworkExecutor result = new NetworkExecutor();
    return result;
  }


}
