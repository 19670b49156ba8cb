/*
 * Fills the injected fields of an existing ArticleViewController from Dagger's runtime object
 * graph. The linker first calls attach, which resolves one binding per field by its key string,
 * plus a members binding for AbstractEntityViewController. getDependencies then reports all of
 * these as members-injection dependencies. injectMembers, reached when the controller's
 * constructor asks the application graph to inject itself, copies each binding's value into the
 * matching package-visible field and then lets the supertype binding fill inherited members.
 * attach must run before injectMembers, because every binding field stays null until then.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<AbstractEntityViewController> supertypeBinding;

  public ArticleViewController$$InjectAdapter() {
    // The null provide key means this binding cannot construct a controller and only injects
    // members into one built elsewhere; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, so changing a field's type means changing this
    // string and the matching cast together.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader());
    // The members/ prefix asks for member injection rather than a provider, and the false argument
    // lets the parent class have no injectable members of its own without failing linking.
    supertypeBinding = (Binding<AbstractEntityViewController>) linker.requestBinding("members/com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, ArticleViewController$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and getBindings stays empty, because the
    // controller is created by its own constructor rather than through an injected constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Each get() returns an instance according to that binding's own scope, so singletons are
    // shared across controllers.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The subclass fields are assigned first and inherited members last, so nothing in the
    // parent's injection can rely on these fields being unset.
    supertypeBinding.injectMembers(object);
  }

}
