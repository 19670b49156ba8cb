/*
 * Dagger binding that creates MediaUtils through its no-argument constructor; it requests no other
 * bindings, so it needs no attach or dependency step.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code MediaUtils}
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.MediaUtils", "members/com.adobe.dps.viewer.utils.MediaUtils", true, com.adobe.dps.viewer.utils.MediaUtils.class);
  }

  @Override
  public com.adobe.dps.viewer.utils.MediaUtils get() {
    return new MediaUtils();
  }

}
