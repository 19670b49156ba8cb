/*
 * Supplies members injection for CollectionElementsDownloadOperationBucket. attach resolves the
 * OperationFactory binding and the members binding of the OperationBucket superclass.
 * injectMembers sets the factory field, then delegates so the superclass fields are injected as
 * well. Both bindings are null until attach runs, so injecting before linking would fail.
 */
package com.adobe.dps.viewer.operation.collection;

import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Linker binding that injects the dependencies of {@code CollectionElementsDownloadOperationBucket} instances.
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket>
    implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // A null provide key means this adapter never constructs the bucket. The bucket needs a
    // collection element and a filtered collection, so callers build it and this binding only
    // fills its fields.
    super(null, "members/com.adobe.dps.viewer.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  /**
   * Obtains a binding for each constructor parameter, field and method.
   */
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    // The superclass is OperationBucket rather than Operation, so the bucket's inherited fields
    // come from that type's members binding.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
