/*
 * Dagger binding for PreflightProjectsFragment that builds the fragment and fills its injected
 * fields. The linker calls attach to look up bindings for the thread utility, the preflight model
 * and the Fragment supertype's members, and getDependencies reports all three so the graph can
 * check them. get builds the fragment with its no-argument constructor and then runs
 * injectMembers, which sets both fields from their bindings before passing the object to the
 * supertype binding. attach must run before get or injectMembers, because the binding fields stay
 * null until it does.
 */
package com.adobe.dps.viewer.preflightview;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements Provider<PreflightProjectsFragment>, MembersInjector<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;
  private Binding<Fragment> supertype;

  public PreflightProjectsFragment$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key; false marks
    // the binding as not singleton, so each get builds a new fragment.
    super("com.adobe.dps.viewer.preflightview.PreflightProjectsFragment", "members/com.adobe.dps.viewer.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, PreflightProjectsFragment$$InjectAdapter.class.getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dps.viewer.preflightview.PreflightModel", PreflightProjectsFragment.class, PreflightProjectsFragment$$InjectAdapter.class.getClassLoader());
    // The two extra flags let the supertype link without demanding injectable members of Fragment.
    supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", PreflightProjectsFragment.class, PreflightProjectsFragment$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProjectsFragment get() {
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
    // The supertype is injected last, after this class's own fields are set.
    supertype.injectMembers(object);
  }

}
