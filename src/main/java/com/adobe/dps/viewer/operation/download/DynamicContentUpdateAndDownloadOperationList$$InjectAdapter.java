/*
 * Binds and injects the _articleViewUtils and _operationFactory fields of
 * DynamicContentUpdateAndDownloadOperationList through the Dagger linker, then injects the
 * OperationList superclass members. attach must resolve the bindings before injectMembers can read
 * them.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DynamicContentUpdateAndDownloadOperationList>} implementation which injects
 * the members of {@code DynamicContentUpdateAndDownloadOperationList}.
 */
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList> implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
  /**
   * Binding for the _articleViewUtils field. It stays null until attach runs.
   */
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members binding for OperationList, used to inject the superclass's own fields.
   */
  private Binding<OperationList> supertype;

  public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
    // There is no provider key and the instance is not a singleton; this binding only fills fields
    // of objects created elsewhere.
    super(null, "members/com.adobe.dps.viewer.operation.download.DynamicContentUpdateAndDownloadOperationList", NOT_SINGLETON, DynamicContentUpdateAndDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, DynamicContentUpdateAndDownloadOperationList$$InjectAdapter.class.getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, DynamicContentUpdateAndDownloadOperationList$$InjectAdapter.class.getClassLoader());
    // The superclass is requested by its "members/" key, with two extra flags the field bindings
    // do not use.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, DynamicContentUpdateAndDownloadOperationList$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are members dependencies; getBindings stays empty because no instance is
    // provided here.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
    // Subclass fields are assigned directly first, then the superclass injection runs.
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
