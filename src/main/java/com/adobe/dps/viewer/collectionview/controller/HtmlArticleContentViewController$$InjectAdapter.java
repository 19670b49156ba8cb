/*
 * Fills the injected fields of HtmlArticleContentViewController through Dagger's linker. attach
 * looks up bindings by key for ContentFactory and ArticleViewUtils, plus the members binding of
 * AbstractArticleContentViewController. getDependencies reports all three as members-injection
 * dependencies. injectMembers copies the two provided values into the object, then hands it to the
 * superclass binding. attach must run before injectMembers, because the binding fields stay null
 * until then.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector that supplies the injectable fields of HtmlArticleContentViewController.
 */
public final class HtmlArticleContentViewController$$InjectAdapter
    extends
    Binding<HtmlArticleContentViewController>
    implements
    MembersInjector<HtmlArticleContentViewController> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ContentFactory> _contentFactory;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject fields of an existing
    // instance rather than construct one, and NOT_SINGLETON means no instance is cached.
    super(null, "members/com.adobe.dps.viewer.collectionview.controller.HtmlArticleContentViewController",
        NOT_SINGLETON, HtmlArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentFactory =
        (Binding<ContentFactory>) linker.requestBinding("com.adobe.dps.viewer.content.ContentFactory",
            HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils =
        (Binding<ArticleViewUtils>) linker.requestBinding(
                          "com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own @Inject fields are filled by a
    // separate binding rather than here.
    supertype =
        (Binding<AbstractArticleContentViewController>) linker.requestBinding(
            "members/com.adobe.dps.viewer.collectionview.controller.AbstractArticleContentViewController",
            HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlArticleContentViewController object) {
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    // The superclass fields are injected after this class's two fields are set.
    supertype.injectMembers(object);
  }
}
