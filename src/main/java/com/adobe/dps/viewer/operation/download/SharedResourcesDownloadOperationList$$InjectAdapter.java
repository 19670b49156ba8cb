/*
 * Members injector for SharedResourcesDownloadOperationList. It fills the class's four injected
 * fields: the operation factory, purge manager, shared-resource utilities and network utilities.
 * attach requests one binding per field by fully qualified type name, plus the OperationList
 * members binding. getDependencies lists all five as members-injection dependencies. injectMembers
 * copies each binding's value into its field and then delegates to the supertype for inherited
 * fields, so attach must have run first.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList> implements MembersInjector<SharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<OperationList> supertype;

  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // Registered only under the members key, with no provide key and not as a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each field's binding is requested with its type's fully qualified name as the key, the list
    // class as the requester and this adapter's class loader.
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", SharedResourcesDownloadOperationList.class, SharedResourcesDownloadOperationList$$InjectAdapter.class.getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, SharedResourcesDownloadOperationList$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class, SharedResourcesDownloadOperationList$$InjectAdapter.class.getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, SharedResourcesDownloadOperationList$$InjectAdapter.class.getClassLoader());
    // The members/ prefix requests only the superclass's field injection. The trailing false, true
    // flags are passed to the linker as they stand.
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationList", SharedResourcesDownloadOperationList.class, SharedResourcesDownloadOperationList$$InjectAdapter.class.getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set; getBindings stays empty because this adapter
    // constructs nothing.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(SharedResourcesDownloadOperationList object) {
    // Fills this class's own fields first, then the inherited ones through the supertype binding.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    supertype.injectMembers(object);
  }
}
