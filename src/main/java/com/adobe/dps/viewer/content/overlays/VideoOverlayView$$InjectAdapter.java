/*
 * Supplies the four injected fields of VideoOverlayView through Dagger: attach looks up one
 * binding per field type from the Linker, getDependencies reports those bindings so the graph can
 * link them, and injectMembers copies an instance from each binding into the view's
 * package-visible fields. attach has to run first, because the binding fields stay null until it
 * does.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.adobe.dps.viewer.content.overlays.VideoOverlayView}
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // With a null provide key this binding cannot create a VideoOverlayView; it only injects
    // members into an existing one, and false means it is not a singleton.
    super(null, "members/com.adobe.dps.viewer.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  /**
   * Use this to attach to a Linker so that the fields of {@link VideoOverlayView} can be injected.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name; VideoOverlayView is named as the requiring class,
    // and this adapter's class loader resolves the type.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, VideoOverlayView$$InjectAdapter.class.getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.adobe.dps.viewer.content.MediaPlaybackManager", VideoOverlayView.class, VideoOverlayView$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", VideoOverlayView.class, VideoOverlayView$$InjectAdapter.class.getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", VideoOverlayView.class, VideoOverlayView$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used by the JIT to get a list of all injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindingsBuilder, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings rather than bindingsBuilder because they are field
    // injections, not constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  /**
   * Injects any {@link Inject @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // get() runs on every injection, so whether instances are shared depends on how each type is
    // bound in the graph.
    object._executor = (BackgroundExecutor)_executor.get();
    object._mediaManager = (MediaPlaybackManager)_mediaManager.get();
    object._threadUtils = (ThreadUtils)_threadUtils.get();
    object._viewFactory = (ViewFactory)_viewFactory.get();
  }

}
