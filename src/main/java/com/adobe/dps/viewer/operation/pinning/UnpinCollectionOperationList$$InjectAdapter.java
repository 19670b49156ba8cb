/*
 * Wires the injected dependencies of UnpinCollectionOperationList into Dagger. attach requests
 * bindings for the collection analytics events, the pin manager and the OperationList superclass
 * members. getDependencies reports those three to the graph for checking. injectMembers sets the
 * two fields from their bindings and then delegates to the superclass binding. attach has to be
 * called first, since every binding field is null until then.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link UnpinCollectionOperationList}.
 */

public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList> implements MembersInjector<UnpinCollectionOperationList> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;

  public UnpinCollectionOperationList$$InjectAdapter() {
    // A null provide key limits this binding to injecting members into an instance that already
    // exists; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", UnpinCollectionOperationList.class, UnpinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, UnpinCollectionOperationList$$InjectAdapter.class.getClassLoader());
    // Only field injection of OperationList is needed, so the superclass is requested under its
    // members key rather than as a provided type.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationList", UnpinCollectionOperationList.class, UnpinCollectionOperationList$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperationList object) {
    object._collectionEvents = _collectionEvents.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are injected last, after _collectionEvents and _pinManager are set.
    supertype.injectMembers(object);
  }

}
