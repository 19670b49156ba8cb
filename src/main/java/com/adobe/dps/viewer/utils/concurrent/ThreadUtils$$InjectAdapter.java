/*
 * Lets Dagger supply ThreadUtils instances: the binding is registered under the class's provide
 * and members keys, and get() calls the no-argument constructor.
 */
package com.adobe.dps.viewer.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", "members/com.adobe.dps.viewer.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get()  {
    ThreadUtils result = new ThreadUtils();
    return result;
  }


}
