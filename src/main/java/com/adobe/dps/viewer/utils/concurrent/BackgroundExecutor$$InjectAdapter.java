/*
 * Lets Dagger supply BackgroundExecutor instances: the binding is registered under the class's
 * provide and members keys, and get() builds each one with the no-argument constructor.
 */
package com.adobe.dps.viewer.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", "members/com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get()  {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }


}
