/*
 * Fills the injected fields of an existing DynamicContentSharedResource through Dagger's members
 * injection. attach asks the linker for the signal factory, background executor and
 * shared-resource utilities bindings. getDependencies reports all three as members-injection
 * dependencies, and injectMembers copies each binding's value into the matching field. attach must
 * run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * @see DynamicContentSharedResource
 */
public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource> implements MembersInjector<DynamicContentSharedResource> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public DynamicContentSharedResource$$InjectAdapter() {
    // The provide key is null because DynamicContentSharedResource is abstract, so only its
    // members key is registered and no instance is built here.
    super(null, "members/com.adobe.dps.viewer.model.joins.DynamicContentSharedResource", false, DynamicContentSharedResource.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", DynamicContentSharedResource.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", DynamicContentSharedResource.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", DynamicContentSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(DynamicContentSharedResource object) {
    // The target fields are package-private, so this adapter must sit in the same package to
    // assign them directly.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
