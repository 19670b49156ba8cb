/*
 * Supplies the dependency-injection wiring for WebViewAuthenticationFragment through Dagger's
 * Binding, Provider and MembersInjector contracts. The linker first calls attach, which looks up
 * one binding per injected field, keyed by the dependency's fully qualified type name.
 * getDependencies then reports those eight bindings so the graph can check that they resolve.
 * After linking, get builds a fragment and injectMembers copies each binding's value into the
 * matching field, so attach must run before either of them.
 */
package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements Provider<WebViewAuthenticationFragment>, MembersInjector<WebViewAuthenticationFragment> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public WebViewAuthenticationFragment$$InjectAdapter() {
    // Passes the provide key (the class name) and the members key (the name prefixed with
    // members/). The false flag marks the binding as not a singleton, so each get call yields a
    // new fragment, and the fragment class is passed as the object that requires the binding.
    super("com.adobe.dps.viewer.auth.WebViewAuthenticationFragment", "members/com.adobe.dps.viewer.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override public void attach(Linker linker) {
    // Each request passes the dependency's fully qualified type name as the key, the fragment
    // class as the requester, and this adapter's class loader for the lookup. The unchecked cast
    // holds because the key fixes the binding's type.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.dps.viewer.web.WebViewUtils", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", WebViewAuthenticationFragment.class, WebViewAuthenticationFragment$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally gather all dependencies of the concrete class.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set and none into getBindings, because
    // construction uses the no-argument constructor and only field injection needs them.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override public WebViewAuthenticationFragment get() {
    // Builds the fragment with the plain constructor, then fills its fields, so a fragment
    // returned here has every injected field set.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(WebViewAuthenticationFragment object) {
    // Each get asks its binding for a value at call time, so a binding left null because attach
    // never ran throws NullPointerException here. The fields are assigned directly, which works
    // because they are package-private and this adapter is in the same package.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
