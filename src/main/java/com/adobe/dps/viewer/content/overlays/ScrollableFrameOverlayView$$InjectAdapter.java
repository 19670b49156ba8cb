/*
 * Fills the two injected fields of ScrollableFrameOverlayView through Dagger's members-injection
 * protocol. attach asks the linker for the ViewFactory and OverlayFactory bindings by key,
 * getDependencies reports both as members-injection dependencies, and injectMembers copies each
 * binding's value into the target's package-visible fields. attach must run before the other two
 * methods, because both binding fields are null until it does.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding for {@link ScrollableFrameOverlayView}.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView>
    implements MembersInjector<ScrollableFrameOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding: it can fill
    // fields but cannot construct the view. The false argument means it is not a singleton.
    super(null, "members/com.adobe.dps.viewer.content.overlays.ScrollableFrameOverlayView", 
        false, ScrollableFrameOverlayView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
        "com.adobe.dps.viewer.utils.factories.ViewFactory",
            ScrollableFrameOverlayView.class, ScrollableFrameOverlayView$$InjectAdapter.class.getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding(
        "com.adobe.dps.viewer.content.overlays.OverlayFactory",
            ScrollableFrameOverlayView.class, ScrollableFrameOverlayView$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectBindings,
                              Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Each injection calls get() on the binding, so whether instances are shared between views
    // depends on how each factory binding is scoped.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
