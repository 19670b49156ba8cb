/*
 * Dagger binding that constructs NotificationHelper with its no-argument constructor; with no
 * dependencies it overrides neither attach nor getDependencies.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code NotificationHelper}
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph keeps the first instance.
    super("com.adobe.dps.viewer.utils.NotificationHelper", "members/com.adobe.dps.viewer.utils.NotificationHelper", true, com.adobe.dps.viewer.utils.NotificationHelper.class);
  }

  @Override
  public com.adobe.dps.viewer.utils.NotificationHelper get() {
    return new NotificationHelper();
  }

}
