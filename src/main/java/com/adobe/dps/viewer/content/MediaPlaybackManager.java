/*
 * Coordinates media playback, keeping at most one foreground playable and one background audio
 * playable. Setting either one stops the current player as each setter directs. A change of
 * foreground also moves a stop handler onto the new fragment. Background audio drives a remote
 * control client for lock-screen controls, and a state listener keeps the client and the
 * background service notification in sync. As a broadcast receiver it pauses audio when output
 * becomes noisy and turns media button presses into background service actions.
 */
package com.adobe.dps.viewer.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.content.overlays.AudioPlayable;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

	/**
	 * Only this field's accessors are synchronized; the other state is read and written without
	 * locking.
	 */
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	private IPlayableContent _foregroundPlayable = null;	
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;
	
	private CollectionFragment _fragment = null;
	
	@Inject
	MediaUtils _mediaUtils;
	
	/**
	 * Static, so it is shared by every instance, while the other fields belong to one instance.
	 */
	private static AudioPlayable _backgroundAudioPlayable;
	
	@Inject
	public MediaPlaybackManager() {
		// Injection only happens here when the application exists; otherwise the field is left for
		// the adapter to set.
		if(MainApplication.getApplication() != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
	}
	
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel model) {
		_fullscreenVideoOverlay = model;
	}
	
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}
	
	public void setFocusContent(IPlayableContent preview, CollectionFragment fragment) {
		if (_foregroundPlayable != preview) {
			// Background audio is stopped only when new foreground content arrives; clearing the
			// foreground with null leaves it playing.
			stopPlayables(preview != null, true);
			_foregroundPlayable = preview;
			
			// The stop handler is only moved when the playable itself changes.
			if (_fragment != fragment) {
				if (_fragment != null) {
					_fragment.getStoppedSignal().remove(_fragmentPausedHandler);
				}
				if (fragment != null) {
					_fragment = fragment;
					_fragment.getStoppedSignal().add(_fragmentPausedHandler);
				}
			}
		}
	}
	
	/**
	 * Ignores changes from any playable other than the current background audio.
	 */
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
		public void onPlayStateChange(IPlayableContent sender, IPlayable.PlayState state) {
			if (_backgroundAudioPlayable == sender) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if (_backgroundAudioRemoteControlClient != null) {
					_backgroundAudioRemoteControlClient.setPlaybackState(state == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};
	
	public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable) {
		if (_backgroundAudioPlayable != backgroundAudioPlayable) {
			// The foreground is stopped only when new background audio is set, not when it is
			// cleared.
			stopPlayables(true, backgroundAudioPlayable != null);
			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}
			
			_backgroundAudioPlayable = backgroundAudioPlayable;
			
			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Fired once by hand so the notification and remote state match the playable's
				// current state right away.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}
		
		// Runs even when the playable did not change, so repeated calls register the client again
		// and refresh its metadata.
		if (_backgroundAudioPlayable != null) {
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			String overlayName = _backgroundAudioPlayable.getDisplaySubtext();
			// The display subtext fills author, artist and album alike.
			_backgroundAudioRemoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
					.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, overlayName)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, overlayName)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, overlayName)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
					.apply();
			_backgroundAudioRemoteControlClient.setPlaybackState(_backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		} else if (_backgroundAudioRemoteControlClient != null) {
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}
	
	/**
	 * The foreground reference is cleared, but the background reference is kept for the caller to
	 * replace.
	 */
	private void stopPlayables(boolean stopOverlay, boolean stopPreview) {
		if (_backgroundAudioPlayable != null && stopOverlay) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		
		if (_foregroundPlayable != null && stopPreview) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}
	
	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}
	
	/**
	 * Pauses and releases the foreground playable when the fragment stops.
	 */
	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
		
		// Assumes a fragment is set, as the handler is only added to a non-null fragment.
		public void onDispatch(Void value) {
			// Stops caused by configuration changes leave playback alone
			if(_fragment.getActivity() != null && 
					!_fragment.getActivity().isChangingConfigurations()) {
				if (_foregroundPlayable != null) {
					_foregroundPlayable.getPlayDelegate().pause();
					_foregroundPlayable.getPlayDelegate().release();
					// The reference is kept across an ordinary stop and dropped only when the
					// activity is finishing.
					if (_fragment.getActivity().isFinishing()) {
						_foregroundPlayable = null;
					}
				}
			}
		}
	};
	
	/**
	 * Notification for when the displayed entity changes.
	 */
	public void onFocusEntityChanged() {
		if (_foregroundPlayable != null) {
			// Reset is used instead of pause before release, and the reference is dropped.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// May be null for the noisy broadcast; it is only read in the media button branch.
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			//Handle as if the user clicked pause
			if (_foregroundPlayable instanceof AudioPlayable) {
			    IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
			    Overlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
			    DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
				playDelegate.pause();
			}
			
			if (_backgroundAudioPlayable != null) {
			    DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			String serviceAction = null;
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					serviceAction = "TOGGLE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					serviceAction = "STOP_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					serviceAction = "PAUSE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					serviceAction = "PLAY_BACKGROUND_AUDIO";
					break;
			}
			
			// Keys not listed above do nothing.
			if (serviceAction != null) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, serviceAction);
			}
		}
	}	
}
