package com.adobe.dps.viewer.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the generated code which enables constructor injection for the {@code DpsGestureDetector} class.
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector>
    implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // Provided under the class key and marked singleton, so one detector is shared across the
    // graph.
    super("com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector", "members/com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", DpsGestureDetector.class, DpsGestureDetector$$InjectAdapter.class.getClassLoader());
    listener = (Binding<DpsGestureListener>)linker.requestBinding("com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, DpsGestureDetector$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Returns the bindings for the constructor's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings because they are constructor arguments.
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    // DpsGestureDetector has no @Inject fields, so construction alone completes injection.
    return new DpsGestureDetector(context.get(), listener.get());
  }

}
