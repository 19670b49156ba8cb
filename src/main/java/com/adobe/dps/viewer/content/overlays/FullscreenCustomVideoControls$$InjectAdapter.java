package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of FullscreenCustomVideoControls.  Note that this
 * implements {@link Binding#getDependencies} to contribute to the object
 * graph even though it does not have any injectable constructor.
 */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  /**
   * Dagger member-injection binding for FullscreenCustomVideoControls, covering its own field and
   * its parent's.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", FullscreenCustomVideoControls.class, FullscreenCustomVideoControls$$InjectAdapter.class.getClassLoader());
    // Requests the parent's member-injection binding, so CustomVideoControls fields are filled
    // through this adapter as well.
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.adobe.dps.viewer.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, FullscreenCustomVideoControls$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Visits the fields of the FullscreenCustomVideoControls.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    // Both are listed so the graph links the parent binding along with DeviceUtils.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the members of the given instance.
   */
  @Override public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    // The parent's fields are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
