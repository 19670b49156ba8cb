/*
 * Lets Dagger both create and inject the MediaPlaybackManager. The manager depends on MediaUtils
 * only. attach resolves that binding, and get builds a new instance and then injects it.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * <p/>
 * Injection Adapter for {@link MediaPlaybackManager}.
 *
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {

  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Registers both a provide key and a members key; true marks the binding as a singleton, so
    // get runs once per graph.
    super("com.adobe.dps.viewer.content.MediaPlaybackManager",
        "members/com.adobe.dps.viewer.content.MediaPlaybackManager", true,
        MediaPlaybackManager.class);
  }

  @Override
  public void attach(Linker linker) {

    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.MediaUtils",
        MediaPlaybackManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

    // MediaUtils is needed only for field injection, as the constructor takes no arguments.
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // The constructor may already have injected this instance through the application graph; this
    // step sets the field from the linked binding either way.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {

    object._mediaUtils = _mediaUtils.get();
  }
}
