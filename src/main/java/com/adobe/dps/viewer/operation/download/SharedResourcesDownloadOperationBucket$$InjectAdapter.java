/*
 * Members injector for SharedResourcesDownloadOperationBucket. attach asks the linker for the
 * OperationFactory binding and for the OperationBucket members binding, and getDependencies
 * reports both. injectMembers sets _operationFactory and then lets the supertype binding fill the
 * inherited fields. attach must run before injectMembers, because both binding fields are null
 * until it does.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // Registered only under the members key, with no provide key and not as a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, SharedResourcesDownloadOperationBucket$$InjectAdapter.class.getClassLoader());
    // The members/ prefix requests only field injection of the superclass, not its construction.
    // The trailing false, true flags are passed to the linker as they stand.
    supertype = (Binding<OperationBucket>)linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, SharedResourcesDownloadOperationBucket$$InjectAdapter.class.getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left empty because this adapter constructs nothing.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    // Fills this class's own field first, then the inherited fields through the supertype.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
