/*
 * Fills the injected fields of CollectionDownloadManager through Dagger's runtime graph. attach
 * asks the linker for bindings to the operation factory, the thread utilities, the background
 * executor and the members binding of AbstractEntityDownloadManager. getDependencies reports all
 * four as members-injection dependencies. injectMembers then copies the resolved instances into
 * the manager's fields and passes the object to the supertype binding. attach must run before
 * getDependencies or injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<AbstractEntityDownloadManager> supertype;

  public CollectionDownloadManager$$InjectAdapter() {
    // The null provide key means this binding only injects fields and never constructs the
    // manager; the manager's own constructor calls inject on the application graph.
    super(null, "members/com.adobe.dps.viewer.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", CollectionDownloadManager.class, CollectionDownloadManager$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, CollectionDownloadManager$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, CollectionDownloadManager$$InjectAdapter.class.getClassLoader());
    // Requesting the superclass's members binding lets injectMembers also fill the fields that
    // AbstractEntityDownloadManager declares for injection.
    supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.adobe.dps.viewer.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, CollectionDownloadManager$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionDownloadManager object) {
    object._operationFactory = _operationFactory.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    // This class's own fields are assigned first, and then the inherited ones are filled through
    // the supertype binding.
    supertype.injectMembers(object);
  }

}
