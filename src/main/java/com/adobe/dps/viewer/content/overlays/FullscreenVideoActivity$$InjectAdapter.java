/*
 * Supplies FullscreenVideoActivity instances and fills their injected fields through Dagger's
 * runtime binding graph. attach must run before the other methods: it asks the linker for bindings
 * of DeviceUtils, MediaPlaybackManager and ViewFactory, plus the members binding of DpsActivity.
 * getDependencies reports all four as members-injection dependencies. get builds a new activity
 * and passes it to injectMembers, which sets the three fields from their bindings and then lets
 * the DpsActivity binding inject the inherited members.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for FullscreenVideoActivity that supports constructing the activity
 * and injecting its fields.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key is used for provision and the "members/" key for field injection; false marks
    // the binding as not a singleton, so each get call builds a new activity.
    super("com.adobe.dps.viewer.content.overlays.FullscreenVideoActivity", "members/com.adobe.dps.viewer.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", FullscreenVideoActivity.class, FullscreenVideoActivity$$InjectAdapter.class.getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dps.viewer.content.MediaPlaybackManager", FullscreenVideoActivity.class, FullscreenVideoActivity$$InjectAdapter.class.getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", FullscreenVideoActivity.class, FullscreenVideoActivity$$InjectAdapter.class.getClassLoader());
    // The "members/" key requests only DpsActivity's member injection, not a way to construct it,
    // because this binding only needs to fill the inherited fields.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", FullscreenVideoActivity.class, FullscreenVideoActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    // All four are listed as members-injection dependencies because the activity receives them as
    // fields rather than constructor arguments.
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    // A bare constructor call is not enough; the fields stay unset until injectMembers runs.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // The subclass's own fields are set first, and then the DpsActivity binding fills the
    // inherited members.
    supertype.injectMembers(object);
  }

}
