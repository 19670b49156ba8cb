/*
 * Performs members-only injection for PreflightProjectsAdapter, whose constructor takes an
 * activity and a list and so cannot be called by the graph. attach requests bindings for
 * PreferencesService, ThreadUtils, DeviceUtils and EntitlementService plus the members binding of
 * RecyclerView.Adapter. getDependencies reports all five as members dependencies. injectMembers
 * copies the four services into the adapter and then hands the object to the superclass binding.
 * There is no provider path, so the adapter must be constructed first and then injected.
 */
package com.adobe.dps.viewer.preflightview;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RecyclerView.Adapter> supertype;

  public PreflightProjectsAdapter$$InjectAdapter() {
    // A null provide key means the graph can only inject an existing adapter and never create one;
    // false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PreflightProjectsAdapter.class, PreflightProjectsAdapter$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, PreflightProjectsAdapter$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", PreflightProjectsAdapter.class, PreflightProjectsAdapter$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", PreflightProjectsAdapter.class, PreflightProjectsAdapter$$InjectAdapter.class.getClassLoader());
    // The superclass members binding is requested so that injection covers the whole class chain,
    // even where the superclass declares no injected fields.
    supertype = (Binding<RecyclerView.Adapter>) linker.requestBinding("members/androidx.recyclerview.widget.RecyclerView$Adapter", PreflightProjectsAdapter.class, PreflightProjectsAdapter$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members set because none of them are needed to construct the
    // adapter.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PreflightProjectsAdapter object) {
    // Each service is fetched from its binding at injection time; the superclass injection runs
    // last on the same object.
    object._preferencesService = _preferencesService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
