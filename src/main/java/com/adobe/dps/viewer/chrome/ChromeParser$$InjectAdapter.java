/*
 * Dagger binding for ChromeParser, which has no injected fields, so get just calls the no-argument
 * constructor; the true argument marks it a singleton binding.
 */
package com.adobe.dps.viewer.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  public ChromeParser$$InjectAdapter() {
    super("com.adobe.dps.viewer.chrome.ChromeParser", "members/com.adobe.dps.viewer.chrome.ChromeParser", true, ChromeParser.class);
  }

  @Override
  public ChromeParser get() {
    return new ChromeParser();
  }

}
