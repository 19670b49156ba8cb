/*
 * Dagger member injection for the PDF fit-width article controller, run in two phases. attach asks
 * the Linker for seven bindings: the six field types by class name and the superclass's members
 * binding. getDependencies reports those bindings to the graph. injectMembers reads an instance
 * from each field binding into the controller's matching field, then has the superclass binding
 * fill the inherited fields. attach must run before getDependencies or injectMembers, since every
 * binding field stays null until it does.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.content.ContentFactory;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@code PdfFitWidthArticleContentViewController},
 * followed by the members of its supertype.
 */
@SuppressWarnings("all")
public final class PdfFitWidthArticleContentViewController$$InjectAdapter extends Binding<PdfFitWidthArticleContentViewController> implements MembersInjector<PdfFitWidthArticleContentViewController> {
  /**
   * Each binding field is set only in attach and read in injectMembers, so calling injectMembers
   * earlier fails when it calls get() on a null field.
   */
  private Binding<ViewFactory> _viewFactory;

  private Binding<ContentFactory> _contentFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<AbstractArticleContentViewController> supertype;

  public PdfFitWidthArticleContentViewController$$InjectAdapter() {
    // The provide key is null and the members key starts with "members/", so this binding can only
    // inject fields into an existing controller, never create one; the false argument marks it as
    // not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.controller.PdfFitWidthArticleContentViewController", false, PdfFitWidthArticleContentViewController.class);
  }
  
  /**
   * Requests the bindings for the injectable fields and the supertype members.
   */
  @Override
  public void attach(Linker linker) {
      _viewFactory = (Binding<com.adobe.dps.viewer.utils.factories.ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());

      _contentFactory = (Binding<com.adobe.dps.viewer.content.ContentFactory>) linker.requestBinding("com.adobe.dps.viewer.content.ContentFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
      _memoryManager = (Binding<com.adobe.dps.viewer.content.MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
      _bitmapUtils = (Binding<com.adobe.dps.viewer.utils.BitmapUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BitmapUtils", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
      _articleViewUtils = (Binding<com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
      _chromeCustomization = (Binding<com.adobe.dps.viewer.chrome.ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
      
      // A "members/" key injects the superclass's fields into the same object; the trailing false
      // lets that class have no injectable members.
      supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.adobe.dps.viewer.collectionview.controller.AbstractArticleContentViewController", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }
  
  @Override
  public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
      // All seven bindings go into the members-injection set because each one fills a field;
      // getBindings is left empty, since this adapter does no constructor injection.
      injectMembersBindings.add(this._viewFactory);
      injectMembersBindings.add(this._contentFactory);
      injectMembersBindings.add(this._memoryManager);
      injectMembersBindings.add(this._bitmapUtils);
      injectMembersBindings.add(this._articleViewUtils);
      injectMembersBindings.add(this._chromeCustomization);
      injectMembersBindings.add(supertype);
  }
  
  /**
   * Injects the fields of the PdfFitWidthArticleContentViewController type, then the supertype members.
   */
  @Override
  public void injectMembers(PdfFitWidthArticleContentViewController object) {
    object._viewFactory = _viewFactory.get();

    object._contentFactory = _contentFactory.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    
    // The controller's own fields are set first, and only then does the superclass binding inject
    // the inherited fields.
    supertype.injectMembers(object);
  }
}
