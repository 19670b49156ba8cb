/*
 * Supplies UnversionedReference objects to a Dagger 1 object graph and fills their three injected
 * instance fields. The linker first calls attach, which looks up the signal factory, background
 * executor and operation factory by key. getDependencies then reports those bindings so the graph
 * links them before use. get builds an object with the package-private no-argument constructor and
 * passes it to injectMembers, which copies each binding's value into the matching field.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference>
    implements Provider<UnversionedReference>, MembersInjector<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The first key is used for get and the second for members injection. The false flag marks the
    // binding as not a singleton, so each get call returns a new object.
    super("com.adobe.dps.viewer.model.joins.UnversionedReference<T>", "members/com.adobe.dps.viewer.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", UnversionedReference.class, UnversionedReference$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", UnversionedReference.class, UnversionedReference$$InjectAdapter.class.getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", UnversionedReference.class, UnversionedReference$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set rather than the get set because they are filled
    // through fields, not passed as constructor arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public UnversionedReference get() {
    // This constructor marks the object as already persisted, so objects made here are treated as
    // rows that are already stored.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnversionedReference object) {
    // attach must have run first, because until then each binding field is still null.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
