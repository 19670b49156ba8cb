/*
 * Dagger members injector for ImagePanOverlayView. attach looks up the ViewFactory and
 * RendererFactory bindings by key through the linker, getDependencies reports them as
 * members-injection dependencies, and injectMembers writes their values into the view's two
 * package-visible fields. attach must run before injectMembers, since the binding fields are null
 * until then.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key means this binding only injects members and is not used to construct
    // the view.
    super(null, "members/com.adobe.dps.viewer.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", ImagePanOverlayView.class, ImagePanOverlayView$$InjectAdapter.class.getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.dps.viewer.content.RendererFactory", ImagePanOverlayView.class, ImagePanOverlayView$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
