package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Methods for injecting a {@code PinCollectionArticlesOperation} and its superclasses.
 *
 * @generated
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, PinCollectionArticlesOperation$$InjectAdapter.class.getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExceptionUtils", PinCollectionArticlesOperation.class, PinCollectionArticlesOperation$$InjectAdapter.class.getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, PinCollectionArticlesOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", PinCollectionArticlesOperation.class, PinCollectionArticlesOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    supertype.injectMembers(object);
  }

}
