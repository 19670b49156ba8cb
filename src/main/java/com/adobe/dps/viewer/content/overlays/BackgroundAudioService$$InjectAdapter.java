/*
 * Dagger 1 binding for BackgroundAudioService that constructs the service and fills its two
 * injected fields. The linker must call attach first to resolve both dependency bindings by key,
 * since get and injectMembers read them.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements Provider<BackgroundAudioService>, MembersInjector<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // Provide key and members key for the service, not a singleton, with the class passed as the
    // requirer.
    super("com.adobe.dps.viewer.content.overlays.BackgroundAudioService", "members/com.adobe.dps.viewer.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dps.viewer.content.MediaPlaybackManager", BackgroundAudioService.class, BackgroundAudioService$$InjectAdapter.class.getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.adobe.dps.viewer.content.overlays.OverlayFactory", BackgroundAudioService.class, BackgroundAudioService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed only as member-injection bindings because the service is
    // created with its no-argument constructor.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
