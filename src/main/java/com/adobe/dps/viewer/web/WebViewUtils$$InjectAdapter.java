package com.adobe.dps.viewer.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This class is generated automatically by Dagger. Please do not edit it.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.web.WebViewUtils", "members/com.adobe.dps.viewer.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }
}
