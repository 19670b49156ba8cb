/*
 * Supplies singleton DpsDownloadRunnableFactory instances to the Dagger graph; with no injected
 * fields or constructor arguments, it needs no attach step and get simply calls the empty
 * constructor.
 */
package com.adobe.dps.viewer.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnableFactory
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    super("com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnableFactory", "members/com.adobe.dps.viewer.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }

}
