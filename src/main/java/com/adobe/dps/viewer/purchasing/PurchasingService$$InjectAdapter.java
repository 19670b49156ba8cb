package com.adobe.dps.viewer.purchasing;

import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder<PurchasingService>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting dependencies into fields annotated with {@link javax.inject.Inject}
 * </ul>
 *
 */
public final class PurchasingService$$InjectAdapter extends Binding<PurchasingService> implements MembersInjector<PurchasingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public PurchasingService$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.purchasing.PurchasingService", false, PurchasingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", PurchasingService.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", PurchasingService.class, getClass().getClassLoader());
  }

  /**
   * Add this binding's dependencies to {@code
   * dependencies}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public void injectMembers(PurchasingService object) {
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
