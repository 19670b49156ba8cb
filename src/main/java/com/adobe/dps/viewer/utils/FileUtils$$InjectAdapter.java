/*
 * Provides FileUtils to Dagger as a singleton, building it with the no-argument constructor and no
 * member injection.
 */
package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.FileUtils", "members/com.adobe.dps.viewer.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }

}
