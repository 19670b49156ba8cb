/*
 * Wires the injected dependencies of UnpinCollectionOperation into Dagger. attach asks the Linker
 * for the purge manager, the pin utilities and the Operation superclass member bindings.
 * getDependencies reports those three so the object graph can check them. injectMembers copies the
 * resolved instances into the operation's fields and then lets the superclass binding fill its
 * own. attach must run before the other two methods, because the binding fields stay null until it
 * does.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link UnpinCollectionOperation}.
 */

public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public UnpinCollectionOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject members into an existing instance
    // and cannot construct one; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", UnpinCollectionOperation.class, UnpinCollectionOperation$$InjectAdapter.class.getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, UnpinCollectionOperation$$InjectAdapter.class.getClassLoader());
    // The superclass is requested under its members key because only Operation's field injection
    // is needed here, not a way to build an Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", UnpinCollectionOperation.class, UnpinCollectionOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    object._pinUtils = _pinUtils.get();
    // Superclass injection runs after this class's two fields are set, so the Operation's injected
    // members are filled as well.
    supertype.injectMembers(object);
  }

}
