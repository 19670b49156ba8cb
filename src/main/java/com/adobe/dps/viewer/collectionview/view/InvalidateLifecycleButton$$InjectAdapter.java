/*
 * A Dagger members-injection binding for InvalidateLifecycleButton. attach looks up the
 * MemoryManager binding by its key, getDependencies reports that binding so the graph links it,
 * and injectMembers writes the resolved instance into the button's field. attach must run before
 * injectMembers, or the binding field is still null.
 */
package com.adobe.dps.viewer.collectionview.view;

import com.adobe.dps.viewer.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.adobe.dps.viewer.collectionview.view.InvalidateLifecycleButton} objects.
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
    implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    // Only a members key is given, with no provide key, so this binding fills in fields of buttons
    // that already exist rather than creating them.
    super(null, "members/com.adobe.dps.viewer.collectionview.view.InvalidateLifecycleButton", false,
        InvalidateLifecycleButton.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager",
        InvalidateLifecycleButton.class, InvalidateLifecycleButton$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    object._memoryManager = _memoryManager.get();
  }

}
