/*
 * Wraps one audio overlay in a MediaPlayer that is created lazily and prepared asynchronously on
 * the first play, then driven through the ContentPlayDelegate held in _playDelegate. play, pause,
 * reset and release on that delegate must run on the main thread; onPrepared later starts playback
 * only if the delegate's state is still PLAYING. Playback position survives a release in
 * _seekProgress, so a later play resumes there. Audio focus is requested before each start and
 * given back on release or reset, and focus changes, overlay actions and completion are all routed
 * back through the same delegate.
 */
package com.adobe.dps.viewer.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.AudioOverlay;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.PauseOverlayAction;
import com.adobe.dps.viewer.articlemodel.StartOverlayAction;
import com.adobe.dps.viewer.articlemodel.StopOverlayAction;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.content.IPlayableContent;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.delegates.ContentPlayDelegate;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.utils.MediaUtils;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

public class AudioPlayable implements IPlayableContent, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, IOverlayActionTarget { 
    
	/**
	 * Receives playback snapshots from _progressRunnable and from reset and release; positions and
	 * duration are in the MediaPlayer's milliseconds.
	 */
	public interface ProgressListener {
		void onProgress(boolean isPlaying, int progress, int duration);
	}  
	
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    /**
     * Used only in onPrepared to shorten _progressUpdateInterval; zero or less leaves the default.
     */
    private final int _pauseAssetCount;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final CollectionFragment _fragment;
    private final IPlayable _playDelegate;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known position, reused as the seek target when a new player finishes preparing; zeroed
     * by reset so the next play starts from the beginning.
     */
    private int _seekProgress = 0;
    private int _duration = 0;
    /**
     * Guards abandonFocus so focus is given back only after a granted request, and only once.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * MediaPlayer calls other than release are avoided until onPrepared sets this, because the
     * player is still preparing asynchronously.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null; 
    /**
     * Delay in milliseconds between progress reports while playing.
     */
    private int _progressUpdateInterval = 314;
    
    /**
     * Reports one snapshot and re-posts itself only while the player is playing, so updates stop
     * by themselves on pause or completion and restart when gainFocusAndStartPlaying or
     * setProgressListener posts it again.
     */
    private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (_progressListener != null) {
				final MediaPlayer mediaPlayer = _mediaPlayer;
				if (mediaPlayer == null || !_isMediaPlayerPrepared) {
					_progressListener.onProgress(false, _seekProgress, _duration);
				} else {
					boolean isPlaying = false;
					// An IllegalStateException from the player leaves isPlaying false and the last
					// saved position, so the listener still gets a report and polling stops.
					try {
						isPlaying = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {}
					_progressListener.onProgress(isPlaying, _seekProgress, _duration);
					if (isPlaying) {
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}
				}
			}
		}
	}; 
    
	public AudioPlayable(final Article article, final AudioOverlay audioOverlay, final int pauseAssetCount, final ThreadUtils threadUtils, final MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager, final CollectionFragment fragment) {
		_pauseAssetCount = pauseAssetCount;
		_threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_article = article;
		_fragment = fragment;
		_audioOverlay = audioOverlay;
		
        // Each override runs its player work only when the base delegate's method returns true;
        // changeVolume alone has no main-thread check.
        _playDelegate = new ContentPlayDelegate(this) {
        	
        	@Override
        	public boolean play() {
                if (!_threadUtils.isMainThread()) {
                	throw new CalledFromWrongThreadException("Must call play() on main thread");
                }
            	if (super.play()) {
	        		// First play: registers with the playback manager, either as the background
	        		// playable or as the fragment's focus content, then builds the player and
	        		// starts asynchronous preparation; onPrepared does the actual start.
	        		if (_mediaPlayer == null) {
	        			try {
	        				DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
                            }
                            _mediaPlayer = _mediaUtils.getMediaPlayer();
	        				_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
	        				_mediaPlayer.setOnErrorListener(AudioPlayable.this);
	        				_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
	        				_mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
	        				_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        				_mediaPlayer.prepareAsync();
						} catch (final Exception e) {
	        				DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
							reset();
							release();
						}
	        		} else if (_isMediaPlayerPrepared) {
                        if (!_mediaPlayer.isPlaying()) {
                            gainFocusAndStartPlaying();
                        }
	        		}
	        		return true;
            	} else {
            		return false;
            	}
        	}

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                	throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                if (super.pause()) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    	DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                    	_mediaPlayer.pause();
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                	throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
            	super.release();
            	if (_mediaPlayer != null) {
            		DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
        			// The listener gets the previously saved position; the current one is captured
        			// just below so a later play can seek back to it.
        			if (_progressListener != null) {
        				_progressListener.onProgress(false, _seekProgress, _duration);
        			}
        			_seekProgress = _mediaPlayer.getCurrentPosition();
        			_mediaPlayer.release();
        			_mediaPlayer = null;
                	_isMediaPlayerPrepared = false;
        			abandonFocus();
            	}
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                	throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }
            	// The position is cleared and reported even when the base reset refuses, so the
            	// listener always sees zero.
            	_seekProgress = 0;
    			if (_progressListener != null) {
    				_progressListener.onProgress(false, _seekProgress, _duration);
    			}
            	if (super.reset()) {
	            	DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
	            	if (_mediaPlayer != null) {
	    				_mediaPlayer.release();
	    				_mediaPlayer = null;
	                	_isMediaPlayerPrepared = false;
	    				abandonFocus();
	            	}
            		return true;
            	} else {
            		return false;
            	}
            }
            
            @Override
            public boolean changeVolume(final float newVolume) {
            	if (super.changeVolume(newVolume)) {
	                // Before preparation the new volume is not applied here; onPrepared applies
	                // getVolume() once the player is ready.
	                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
	                    _mediaPlayer.setVolume(newVolume, newVolume);
	                }
	                return true;
            	}
            	return false;
            }
        };
	}
	
	public void setProgressListener(final ProgressListener progressListener) {
		_progressListener = progressListener;
		if (_progressListener != null) {
			// Posts one immediate report so a new listener shows the current state without waiting
			// for playback.
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}
	
	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}

    public Article getArticle() {
        return _article;
    }
	
	/**
	 * Requires a prepared, non-null player. If focus is denied the delegate is paused instead, so
	 * its state no longer says PLAYING.
	 */
	private void gainFocusAndStartPlaying() {
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(AudioPlayable.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        	_hasDeviceAudioFocus = true;
        	_mediaPlayer.start();
        	if (_progressListener != null) {
        		_threadUtils.postOnUiThread(_progressRunnable, 0, true);
        	}
		} else {
			_playDelegate.pause();
		}
	}
	
	private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(AudioPlayable.this);
        }
	}
	
	public String getDisplayTitle() {
		final String articleTitle = _article.getTitle();
		// A null or blank article title falls back to the overlay id, so a title of "  " yields
		// the trimmed id.
		if (articleTitle == null || articleTitle.trim().isEmpty()) {
			return _audioOverlay.id.trim();
		} else {
			return articleTitle.trim();
		}
	}
	
	public String getDisplaySubtext() {
		return "placeholder subtext";
	}
	
	public int getDuration() {
		return _duration;
	}
	
	public int getProgress() {
		return _seekProgress;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

    /**
     * IOverlayActionTarget
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type type) {
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            // After reset the player is already null, so release only runs the base delegate's
            // release.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }
	
	/**
	 * MediaPlayer.OnPreparedListener Methods
	 */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been released and replaced are ignored by the
        // identity check.
        if (mp != null && _mediaPlayer == mp) {
        	DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
        	_isMediaPlayerPrepared = true;
    		_duration = _mediaPlayer.getDuration();
    		if (_duration > 0 && _pauseAssetCount > 0) {
    			// Integer division: a 2000 ms clip with a count of 10 gives 2000 / 10 / 2 = 100
    			// ms; a 60000 ms clip with 4 gives 7500, capped to 314.
    			_progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
    		}
        	_mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
            // If the delegate was paused or reset while preparing, the prepared player is left
            // idle at the seek position.
            switch (_playDelegate.getPlayState()) {
            	case PLAYING:
            		gainFocusAndStartPlaying();
            		break;
            	case PAUSED:
            	case RESET:
            		// Do nothing
            	default:
            		break;
            }
        }
    }

    /**
     * MediaPlayer.OnCompletionListener Methods
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null && _mediaPlayer == mp) {
        	DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
        	// Reset then release zeroes the position, frees the player and gives up focus, so the
        	// next play prepares a fresh player from the start.
        	_playDelegate.reset();
        	_playDelegate.release();
        }
    }

    /**
     * MediaPlayer.OnErrorListener Methods
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
    	// Returning false tells MediaPlayer the error was not handled, which makes it call
    	// onCompletion next, so the overlay is reset and released there.
    	return false;
    }

    /**
     * AudioManager.OnAudioFocusChangeListener Methods
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Undoes the 0.2 ducking volume set on AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                _playDelegate.changeVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
            	_playDelegate.pause();
            	// Permanent loss also releases the player; the saved position lets a later play
            	// resume where it stopped.
            	_playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
	
}
