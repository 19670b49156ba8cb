/*
 * Lets Dagger fill the injected fields of a DpsSystemWebViewClient that already exists. attach
 * looks up one binding per field, plus the members binding of the Cordova superclass.
 * getDependencies reports those bindings to the graph, and injectMembers copies each binding's
 * value into the object. attach must run before injectMembers, because until then every cached
 * binding is null.
 */
package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.ExtensibilityUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * A Dagger adapter for {@link DpsSystemWebViewClient}, which injects all {@code Inject}-annotated members.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  /**
   * One cached binding per injected field of the client, filled by attach; each name matches the
   * client field it feeds.
   */
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  /**
   * Members binding of SystemWebViewClient, used to inject whatever that superclass declares once
   * this class's own fields are set.
   */
  private Binding<SystemWebViewClient> supertype;

  /**
   * The provider key is null, so this binding can inject members into an instance made elsewhere
   * but cannot construct one; the false flag marks it as not a singleton.
   */
  public DpsSystemWebViewClient$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  /**
   * Attach to resolve dependencies; we will cache the {@link Binding}s for later.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are the class names of the field types; the client class is passed as the requester and
    // this adapter's class loader is used to find the binding.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("com.adobe.dps.viewer.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader());
    // Unlike the field bindings, this key carries the members prefix and two extra flags, so it
    // asks for the superclass's member injection rather than an instance of it.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, DpsSystemWebViewClient$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Adds the bindings this adapter depends on to {@code superFields}.
   */
  @Override public void getDependencies(Set<Binding<?>> injectedFields, Set<Binding<?>> superFields) {
    // All seven bindings go into superFields and none into injectedFields.
    superFields.add(_networkUtils);
    superFields.add(_sharedResourceUtils);
    superFields.add(_dpsPluginJSInterceptor);
    superFields.add(_extensibilityUtils);
    superFields.add(_threadUtils);
    superFields.add(_deviceUtils);
    superFields.add(supertype);
  }

  /**
   * Injects the annotated fields of {@code object}, then those of its supertype.
   */
  @Override public void injectMembers(DpsSystemWebViewClient object) {
    // The target fields are package-private in the client, so this adapter has to stay in the same
    // package to assign them.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass members are injected last, after every subclass field has been set.
    supertype.injectMembers(object);
  }
}
