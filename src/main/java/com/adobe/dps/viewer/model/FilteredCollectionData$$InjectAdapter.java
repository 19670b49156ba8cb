/*
 * Creates FilteredCollectionData instances and fills their injected instance fields for the Dagger
 * object graph. attach resolves the SignalFactory and BackgroundExecutor bindings by key through
 * the linker, and getDependencies reports them as member-injection dependencies. get and
 * injectMembers read those bindings, so attach must run before either of them.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements Provider<FilteredCollectionData>, MembersInjector<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    // Registers under the class name as the provided key, plus a key with the members/ prefix for
    // member injection.
    super("com.adobe.dps.viewer.model.FilteredCollectionData", "members/com.adobe.dps.viewer.model.FilteredCollectionData", false, com.adobe.dps.viewer.model.FilteredCollectionData.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", com.adobe.dps.viewer.model.FilteredCollectionData.class, FilteredCollectionData$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", com.adobe.dps.viewer.model.FilteredCollectionData.class, FilteredCollectionData$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public FilteredCollectionData get() {
    // Uses the package-private no-arg constructor, which marks the new object as already
    // persisted, and then injects it.
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FilteredCollectionData object) {
    // Assigns the package-private fields directly, which works only because this class is in the
    // same package.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
