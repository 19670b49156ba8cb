/*
 * Wraps the system AudioManager for background audio. It registers a BroadcastReceiver's class as
 * the media-button target, builds a RemoteControlClient whose pending intent points at that same
 * receiver class, and starts the background audio service with a playable URI. The AudioManager is
 * looked up once at construction and shared by all calls. Clients it registers stay registered
 * until they are passed to unregisterRemoteControlClient.
 */
package com.adobe.dps.viewer.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.content.overlays.AudioPlayable;
import com.adobe.dps.viewer.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
        // Only the receiver's package and class name are used; the instance itself is not kept.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(componentName);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // The media-button receiver is registered before the remote control client, which is bound
        // to the same component.
        registerMediaButtonEventReceiver(receiver);
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        // Request code 0 and flags 0, so repeated calls get back a matching existing pending
        // intent instead of a new one.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient bgAudioRemoteClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(bgAudioRemoteClient);
        // Only play, pause and stop are advertised to system transport controls.
        bgAudioRemoteClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP
        );
        return bgAudioRemoteClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient bgAudioRemoteClient) {
        _audioManager.unregisterRemoteControlClient(bgAudioRemoteClient);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Returns a new player on every call; the caller owns it and its release.
        return new MediaPlayer();
    }


    public void startBackgroundAudioService(AudioPlayable mediaOverlay, String ACTION) {
        Intent intent = new Intent(ACTION);
        // String.valueOf turns a null uri into the text "null" instead of failing.
        intent.putExtra("playable_uri", String.valueOf(mediaOverlay.getAudioOverlay().uri));
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }
}
