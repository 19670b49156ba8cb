/*
 * Fills PinCollectionOperationList's injected fields for Dagger. attach() resolves the operation
 * factory, pin utilities, pin manager and database utilities through the Linker, plus the
 * OperationList members binding. getDependencies() reports all five for validation.
 * injectMembers() assigns the four fields and then delegates to the superclass binding, so attach
 * must have run first.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionOperationList$$InjectAdapter
    extends Binding<PinCollectionOperationList>
    implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinUtils> _pinUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // The "members/" key means this binding only injects fields into an existing instance and
    // never creates one.
    super(null, "members/com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", PinCollectionOperationList.class, PinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinUtils", PinCollectionOperationList.class, PinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", PinCollectionOperationList.class, PinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", PinCollectionOperationList.class, PinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    // The two trailing flags request OperationList's members binding so that inherited injected
    // fields are also set.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationList", PinCollectionOperationList.class, PinCollectionOperationList$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    // All five go into the members-injection set because none is needed to construct the object,
    // only to fill its fields.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // The subclass's own fields are set before the superclass binding runs on the same object.
    supertype.injectMembers(object);
  }

}
