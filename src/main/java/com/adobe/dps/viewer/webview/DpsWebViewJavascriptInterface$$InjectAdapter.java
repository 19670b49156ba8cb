package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter
    extends Binding<DpsWebViewJavascriptInterface>
    implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface", false, com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.dps.viewer.utils.ExternalIntentHandler", com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface.class, com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface.class, com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface$$InjectAdapter.class.getClassLoader());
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
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated members the given object.
   */
  @Override
  public void injectMembers(com.adobe.dps.viewer.webview.DpsWebViewJavascriptInterface object) {
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }
}
