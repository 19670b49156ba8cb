package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.adobe.dps.viewer.webview.InAppBrowserClient}.
 */
public final class InAppBrowserClient$$InjectAdapter
    extends Binding<InAppBrowserClient>
    implements MembersInjector<InAppBrowserClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public InAppBrowserClient$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.webview.InAppBrowserClient", false, com.adobe.dps.viewer.webview.InAppBrowserClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", com.adobe.dps.viewer.webview.InAppBrowserClient.class, com.adobe.dps.viewer.webview.InAppBrowserClient$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", com.adobe.dps.viewer.webview.InAppBrowserClient.class, com.adobe.dps.viewer.webview.InAppBrowserClient$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Returns the directly-injected dependencies of this binding.
   *
   * @param getBindings an empty set which was passed to {@link
   *     dagger.ObjectGraph#get} to create this binding. You can use this set to
   *     retrieve other bindings your implementation requires.
   * @param injectMembersBindings an empty set which was passed to {@link
   *     dagger.ObjectGraph#inject} to inject the object requested by the graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Injects any {@code @Inject} annotated members the given object.
   */
  @Override
  public void injectMembers(com.adobe.dps.viewer.webview.InAppBrowserClient object) {
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
