/*
 * Fills the injected fields of an HtmlAssetView that was built elsewhere. attach looks up one
 * binding per field plus the members binding of DpsAbstractWebView, getDependencies reports them
 * for linking, and injectMembers copies their values in. attach must run first, since the binding
 * fields stay null until it does.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p/>
 * Injection Adapter for {@link HtmlAssetView}.
 *
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> {

  /**
   * Set by attach; each is null before it runs.
   */
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing HtmlAssetView, never
    // create one; false makes it a non-singleton.
    super(null, "members/com.adobe.dps.viewer.content.HtmlAssetView", false,
        HtmlAssetView.class);
  }

  @Override
  public void attach(Linker linker) {

    _contentLifecycleDelegateFactory =
        (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
            "com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory",
            HtmlAssetView.class, getClass().getClassLoader());

    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.concurrent.ThreadUtils", HtmlAssetView.class,
        getClass().getClassLoader());

    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
        "com.adobe.dps.viewer.chrome.ChromeCustomization", HtmlAssetView.class,
        getClass().getClassLoader());

    // Requested by its members key so injectMembers can pass the view on to the superclass's
    // injector for the fields declared there.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
        "members/com.adobe.dps.viewer.webview.DpsAbstractWebView", HtmlAssetView.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * All four are members-injection dependencies; getBindings stays empty because this adapter
   * never constructs the view.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

    injectMembersBindings.add(_contentLifecycleDelegateFactory);

    injectMembersBindings.add(_threadUtils);

    injectMembersBindings.add(_chromeCustomization);

    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {

    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();

    object._threadUtils = _threadUtils.get();

    object._chromeCustomization = _chromeCustomization.get();

    // Runs after this class's own fields are assigned, so superclass fields are filled last.
    supertype.injectMembers(object);
  }
}
