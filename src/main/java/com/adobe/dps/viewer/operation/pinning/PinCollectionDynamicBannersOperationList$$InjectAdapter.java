/*
 * Adapts PinCollectionDynamicBannersOperationList to Dagger's Binding and MembersInjector contract
 * so its injected fields can be filled. attach() resolves one binding per dependency through the
 * Linker. getDependencies() reports them so the graph can be checked. injectMembers() then copies
 * each resolved instance into the target and hands it to the OperationList members binding, so
 * attach must run before injectMembers.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionDynamicBannersOperationList$$InjectAdapter
    extends Binding<PinCollectionDynamicBannersOperationList>
    implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // The key uses the "members/" prefix because this binding only injects fields and never
    // constructs the object; the class passed last is the type it serves.
    super(null, "members/com.adobe.dps.viewer.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, PinCollectionDynamicBannersOperationList$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, PinCollectionDynamicBannersOperationList$$InjectAdapter.class.getClassLoader());
    // The trailing false, true arguments request the superclass's members binding, which fills
    // OperationList's own injected fields.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationList", PinCollectionDynamicBannersOperationList.class, PinCollectionDynamicBannersOperationList$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, matching
    // injectMembers, which only reads them for field injection.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Subclass fields are assigned first, then the superclass binding injects the inherited fields
    // on the same object.
    supertype.injectMembers(object);
  }

}
