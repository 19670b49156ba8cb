/*
 * Provides Dagger members injection for OperationProgressBar. attach asks the linker for the
 * ThreadUtils binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its instance into the bar's _threadUtils field. attach must run before
 * injectMembers, because the binding field is null until then.
 */
package com.adobe.dps.viewer.collectionview.view;

import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only fills fields of a bar
    // that already exists; it never constructs one. The false flag marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }

}
