/*
 * Provides Dagger members injection for OperationProgressWheel. attach resolves both the
 * ThreadUtils binding and the members binding of the ProgressWheel superclass, and getDependencies
 * reports both. injectMembers sets the wheel's own _threadUtils field and then hands the same
 * object to the superclass binding, so any fields declared in ProgressWheel are also filled.
 * attach must run first, because both binding fields stay null until it does.
 */
package com.adobe.dps.viewer.collectionview.view;

import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // This is a members-only key for the superclass, so it resolves field injection, not
    // construction.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.adobe.dps.viewer.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    // This runs after the subclass field is set, so the superclass fields are filled on the same
    // instance.
    supertype.injectMembers(object);
  }

}
