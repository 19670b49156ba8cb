package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of CustomVideoView.  Note that this
 * implements {@link Binding#getDependencies} to contribute to the object
 * graph even though it does not have any injectable constructor.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
        implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified type names and must match the bindings the graph provides, or
    // linking fails.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", CustomVideoView.class, CustomVideoView$$InjectAdapter.class.getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.MediaUtils", CustomVideoView.class, CustomVideoView$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Visits the fields of the CustomVideoView.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The class has no injectable constructor, so these field bindings are its only dependencies.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Injects the members of the given instance.
   */
  @Override public void injectMembers(CustomVideoView object) {
    // The fields are package-private so this class in the same package can assign them directly.
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
