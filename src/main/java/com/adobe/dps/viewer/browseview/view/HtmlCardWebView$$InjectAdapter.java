/*
 * Members-injection binding for HtmlCardWebView. attach() asks the Linker for the content
 * lifecycle delegate factory binding and for the superclass's members binding. getDependencies()
 * reports both bindings so the graph can link them. injectMembers() then sets the factory field
 * and delegates to the supertype binding, which fills the inherited fields. attach must run before
 * injectMembers, because both binding fields are null until it does.
 */
package com.adobe.dps.viewer.browseview.view;

import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding can inject fields into an
    // existing instance but cannot construct one.
    super(null, "members/com.adobe.dps.viewer.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.dps.viewer.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
