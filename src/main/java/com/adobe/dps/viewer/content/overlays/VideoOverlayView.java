/*
 * Shows a video overlay on a collection page, either playing it in place through a CustomVideoView
 * with its controls or, when the model does not play in context, handing it to a fullscreen
 * activity. Play, pause, release and reset requests come in through the ContentPlayDelegate, whose
 * overrides post the matching private method to the UI thread, while the OverlayLifecycleDelegate
 * prepares and unloads the view as it moves near, into view, far away or out of focus. The
 * VideoOverlayViewModel is shared state: this view writes play state and seek time into it and,
 * while prepared, follows its signals. Tracker calls record starts, pauses, resumes and stops.
 */
package com.adobe.dps.viewer.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ITrackableOverlay;
import com.adobe.dps.viewer.analytics.OverlayTracker;
import com.adobe.dps.viewer.analytics.VideoOverlayTracker;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.PauseOverlayAction;
import com.adobe.dps.viewer.articlemodel.StartOverlayAction;
import com.adobe.dps.viewer.articlemodel.StopOverlayAction;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.collectionview.model.AbstractContentViewModel;
import com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel;
import com.adobe.dps.viewer.content.IPlayableContent;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.delegates.ContentPlayDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements IPlayableContent, IOverlayView,
IOverlayActionTarget, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener, CustomVideoView.OnErrorListener, HasOnGestureListener, HasOnDoubleTapListener, CustomVideoView.OnPlayStateChangeListener, ITrackableOverlay {
	/**
	 * Injected fields are null until the application graph injects them in the constructor.
	 */
	@Inject MediaPlaybackManager _mediaManager;
	@Inject BackgroundExecutor _executor;
	@Inject ViewFactory _viewFactory;
	@Inject ThreadUtils _threadUtils;
	
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final VideoOverlayViewModel _videoViewModel;
	private final VideoOverlayTracker _tracker;
	
	/**
	 * Set only when the model plays in context; a fullscreen-only overlay leaves it null.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * True while the seek and play handlers are registered on the view model, so prepare and
	 * unload never add or remove them twice.
	 */
	private boolean _listeningToViewModel = false;
	/**
	 * A pending action execution: set by a start action, completed when playback finishes, and
	 * cancelled by a newer start, by play, reset or an error.
	 */
	private ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play and cleared by reset; it decides whether onReady restores the model's seek time
	 * and how a single tap behaves.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release during the handoff skips stop
	 * tracking.
	 */
	private boolean _launchingFullScreen = false;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final ContentPlayDelegate _playDelegate;

	public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext overlayContext, VideoOverlayViewModel videoOverlay, SignalFactory signalFactory) {
		super(collectionContext.getActivity());
		_collectionContext = collectionContext;
		_contentContext = overlayContext;
		_videoViewModel = videoOverlay;
		// Injection must come before initView, which uses _viewFactory, and before the lifecycle
		// delegate is built with _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_tracker = (VideoOverlayTracker)_videoViewModel.getTracker();
		
		initView();
		if(_videoViewModel.model.contentDescriptionForAutomation != null) {
			this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}
		
		// Each override lets the superclass decide and update its state on the calling thread,
		// then posts the view work to the UI thread, so a true result means the request was
		// accepted, not that the video has already changed.
		_playDelegate = new ContentPlayDelegate(this) {
			
			@Override
			public boolean play() {
				//Overlays that don't play in context are launched even if the delegate refused to play.
				boolean startedIfAutoStart = super.play();
				
				if (startedIfAutoStart || !_videoViewModel.model.playInContext) {
					_threadUtils.runOnUiThread( new Runnable() {
						public void run() {
							VideoOverlayView.this.play();
						}
					});
					return true;
				}

				return false;
			}
			
			@Override
			public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {
						public void run() {
							VideoOverlayView.this.pause();
						}
					});

					return true;
				}
				return false;
			}
						
			@Override
			public void release() {
				// Unlike the other overrides, release always forwards to the view, whatever the
				// superclass does.
				super.release();
				_threadUtils.runOnUiThread( new Runnable() {
					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}
			
			@Override
			public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread( new Runnable() {
						public void run() {
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}
				return false;
			}
			
			@Override
			public boolean changeVolume(float value) {
				return super.changeVolume(value);
			}
		};
		
		OverlayBindingActionService actionService = _collectionContext.getOverlayBindingActionService();
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, actionService, 
				videoOverlay.model.autoStart, videoOverlay.model.autoStartDelay, collectionContext, this._executor, signalFactory) {
			public void onNear(int layerIndex, WindowLocation viewWindowLocation) {
				super.onNear(layerIndex, viewWindowLocation);
				// Registering the model listeners while merely near keeps this player in step
				// before it becomes visible.
				prepare();
			}
			
			public void onInView() {
				super.onInView();
				
				// Only a change of lifecycle state into view is tracked, so a repeated onInView in
				// the same state is not counted again.
				if(this._prevState != this._state) {
					_tracker.trackView();
				}
				
				prepare();
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				// Always reports FULL, whether or not the video has been prepared.
				return IContentLifecycle.ReadyState.FULL;
			}
			
			/** 
			 * Visibility blockers are refused while the video is playing.
			 */
			@Override
			public boolean addVisibilityBlocker(Object blocker) {
				if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
					return false;
				}
				return super.addVisibilityBlocker(blocker);
				}

			@Override
			public void onAutoStart() {
				// Records the start as automatic, then goes through the delegate so its refusal
				// rules and UI-thread posting still apply.
				_tracker.trackStart(true);
				getPlayDelegate().play();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				// Far away, the player is closed and the model listeners are removed.
				unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Losing focus rewinds and hides the video before unloading it.
				_playDelegate.reset();
				unload();
			}
		};
		
		// If the shared model already says playing, playback resumes right after construction.
		if (_videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	public View dpsFindViewById(int id) {
		return findViewById(id);
	}
	
	private void initView() {
		// Without bounds for the current orientation nothing is inflated, and _videoControls,
		// _videoView and _videoContainer stay null.
		if (_videoViewModel.model.bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, 
					"VideoOverlayView: called for non-existent orientation");
			return;
		}
		
		this.setLayoutParams(new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
		
		_viewFactory.inflateVideoOverlayView(this.getContext(), this);
		
		_videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

		// Only an in-context overlay gets a video view, its listeners and the control signal
		// handlers.
		if(_videoViewModel.model.playInContext) {
			_videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
			_videoView.setDataUri(_videoViewModel.model.uri); 
			_videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);
			_videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(),
					_videoViewModel.model.bounds.height()));

			_videoControls.setCustomVideoView(_videoView);
			_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
			_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
		}

		_videoContainer = dpsFindViewById(R.id.videoContainer);
		// Both start hidden; playVideo shows the container and taps toggle the controls.
		_videoContainer.setVisibility(View.INVISIBLE);

		_videoControls.setVisibility(View.INVISIBLE);
	}

	/**
	 * Receives the state the controls want to move to, not the current one.
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState state) {
			if (state == IPlayable.PlayState.PLAYING) {
				// A video sitting exactly at the recorded finished time restarts from 0: finished
				// time 30000 and progress 30000 seek to 0 before playing.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()){
					_videoView.seekTo(0, true);
				}
				_playDelegate.play();
			} else if (state == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// Any state other than PLAYING or PAUSED throws.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			launchFullScreenActivity();
		}
	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = 
			new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView videoView) {
			// When the video view is about to create its media player, this overlay becomes the
			// media manager's focus content for the collection's fragment.
			_mediaManager.setFocusContent(VideoOverlayView.this, 
					_collectionContext.getFragment());
		}
	};

	/**
	 * Adds the model listeners at most once per prepare/unload cycle and does nothing for a
	 * fullscreen-only overlay.
	 */
	private void prepare() {
		if (_videoViewModel.model.playInContext) {
			if (!_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
				_listeningToViewModel = true;
			}
		}
	}

	/**
	 * The close runs on every call; the listeners are removed only if they were registered.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
				_videoView.close();
				if (_listeningToViewModel) {
					_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
					_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
					_listeningToViewModel = false;
			}
		}
	}
	
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView source) {
			// Changes whose source is this view's own player are skipped, so only other sources
			// move this player.
			if (source != _videoView) {
				// When another source moves to the finished time and the overlay hides when
				// finished, the view is reset instead of seeked.
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() &&
						_videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
				} else {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object source) {
			// Play state this view wrote itself is ignored; a change from elsewhere is applied
			// through the delegate.
			if (source != _videoView) {
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};

	private void play() {
		// Runs on the UI thread and does nothing unless the lifecycle is IN_VIEW, so a play
		// requested while only near is dropped.
		if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
			return;
		}
		
		_tracker.trackStart(false);
		
		//Cancel any pending action execution.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		_hasPlayedSinceLastReset = true;
		
		_lifecycleDelegate.manuallyStart();
		
		if(_videoViewModel.model.playInContext) {
			playVideo();
		} else {
			launchFullScreenActivity();
		}
	}

	/**
	 * Works out whether fullscreen playback should continue, pauses the in-place player, stores
	 * play state and seek time in the model, registers the model with the media manager and opens
	 * FullscreenVideoActivity.
	 */
	private void launchFullScreenActivity() {
		boolean playing = _videoViewModel.isPlaying();
		if (_videoViewModel.model.playInContext) {
			// A prepared player's actual state wins over the model; an unprepared one keeps the
			// model's value.
			if (_videoView.isPrepared()) {
				playing = _videoView.getState() == CustomVideoView.State.PLAYING;
			}
			_videoView.pause();
		} else {
			// A fullscreen-only overlay always starts playing when launched.
			playing = true;
		}
		
		_launchingFullScreen = true;
		
		_mediaManager.setFocusContent(null, null);
		
		// DispatchChange.NO writes the values without notifying the model's listeners.
		_videoViewModel.setPlaying(playing,	_videoView, AbstractContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
		_mediaManager.setFullscreenVideoOverlay(_videoViewModel);
		
		Activity curActivity = MainApplication.getCurrentActivity();
		Intent intent = new Intent(curActivity, FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an existing FullscreenVideoActivity forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		curActivity.startActivity(intent);
		
		// Cleared as soon as startActivity returns, so the flag only covers release calls made
		// during the launch itself.
		_launchingFullScreen = false;
	}

	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);

		// An unprepared player starts without tracking here; onReady tracks the start once it is
		// ready and playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			if (_videoView.getState() == CustomVideoView.State.PAUSED) {
				_tracker.trackVideoResume(_videoView.getProgress());
			} else {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			
		}
		
		_videoView.play();
	}

	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}
		// DispatchChange.YES notifies other listeners; _isPlayingChangedHandler ignores it because
		// the source is _videoView.
		_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
	}
	
	private void release() {
		if (_videoViewModel.model.playInContext) {
			// Stop is tracked only for a prepared player and not during a fullscreen handoff.
			if(_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
			_videoView.unprepare();
		}
	}

	/**
	 * Cancels any pending start action, rewinds and hides an in-place player, and resets the
	 * shared model.
	 */
	private void reset() {
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		_hasPlayedSinceLastReset = false;
		
		if(_videoViewModel.model.playInContext) {
			if(_videoView.getState() == CustomVideoView.State.PLAYING) {
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
			_videoView.pause();
			_videoView.seekTo(0, false);
			
			_videoControls.setVisibility(INVISIBLE);
			_videoContainer.setVisibility(INVISIBLE);
		}
		
		_videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}

		// The recorded finished time lets the toggle and seek handlers later recognise a video
		// that is at its end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		
		if (_videoViewModel.model.hideWhenFinishedPlaying) {
			_playDelegate.reset();
		} else {
			_playDelegate.pause();
		}

		if (_currentExecutionDelegate != null) {
			// A start action counts as done when the video finishes.
			_currentExecutionDelegate.done();
			_currentExecutionDelegate  = null;
		}
	}

	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public void onReady() {
		
		// Start is tracked here only if the player is already playing once ready, covering the
		// case playVideo skipped for an unprepared player.
		if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY &&
		_videoView.isPlaying()) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		//If the video was previously loaded, we may need to seek to the original position.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
		// A start replaces any pending delegate and keeps it until playback finishes or fails;
		// pause and stop complete their delegate at once, before the posted work runs.
		if (action instanceof StartOverlayAction) {
			//Only start if the video isn't already playing in context.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}
				_currentExecutionDelegate = delegate;

				// post defers the play to the view's message queue instead of running it inside
				// the action call.
				post(new Runnable() {
					public void run() {
						_playDelegate.play();
					}
				});
			}
		} else if (action instanceof PauseOverlayAction) {
			post(new Runnable() {
				public void run() {
					_playDelegate.pause();
				}
			});
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			post(new Runnable() {
				public void run() {
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// The controls' hide timer is paused while a finger is down and re-enabled on lift.
			if(_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// allowPause false is honoured only for in-context auto-start videos, where taps are
			// ignored; otherwise a warning is logged and the tap is handled normally.
			if (_videoViewModel.model.allowPause == false) {
				if (!_videoViewModel.model.playInContext || !_videoViewModel.model.autoStart) {
					DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
				} else {
					return false;
				}
			}
			
			// Before the first play since a reset, or for a fullscreen-only overlay, a tap simply
			// plays.
			if(_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {

				if (!_videoViewModel.model.allowPause) {
					
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
						return false;
					}
					
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}
				
			
					// With controls shown by default a tap toggles the controls; otherwise it
					// toggles between pause and play.
					if(_videoViewModel.model.showControlsByDefault) {
						_tracker.trackStart(false);
					
					// Flips visibility: VISIBLE becomes INVISIBLE and anything else becomes
					// VISIBLE.
					int visible = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;

					_videoControls.setVisibility(visible);	
					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
					}
					return true;
				} else {
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
					} else {
						_playDelegate.play();
					}
					return true;
				}
			} else {
				_playDelegate.play();
				return true;
			}
		}
	};

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		// The same listener serves single taps and double-tap callbacks.
		return _gestureListener;
	}

	@Override
	public boolean setLayerType(int newType) {
		return false; //not enabled for video views
	}
	
	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		return 0; //currently takes no memory directly
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	public OverlayTracker getTracker() {
		return (OverlayTracker)_tracker;
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);
		
		// A pending start action is cancelled, since the video will not finish normally.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		
		//Don't keep requesting the video if an error occurred
		if(_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public void onPlayStateChange(Playing playing) {
		if (_videoViewModel.model.playInContext) {
			if (playing == Playing.NO) {
				_playDelegate.pause();
				if(_videoView.getState() == CustomVideoView.State.PLAYING) {
					_tracker.trackVideoPause(_videoView.getProgress());
				}
			} else {
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visible) {
		// Applies only on API level 16 and only when the new visibility mask has the fullscreen
		// flag set, with a 400 ms delay before invalidating.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			if (_videoView != null && _videoView.isPlaying() && (visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
					// Works around video views freezing when the system UI changes on Android 4.1;
					// the video is invalidated after a short delay.
					postDelayed(new Runnable() {
						public void run() {
							DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
							_videoView.invalidate();
						}
					}, 400);
			}
		}
	}
}
