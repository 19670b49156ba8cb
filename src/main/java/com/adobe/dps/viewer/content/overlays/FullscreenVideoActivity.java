/*
 * Plays the video overlay that MediaPlaybackManager holds as its fullscreen view model in a screen
 * of its own, and writes the playback position and playing state back to that shared model.
 * onCreate fetches the model, builds the views and subscribes to signals. onStart prepares the
 * video, and onReady then seeks to the saved time and may start playback. onStop saves the state
 * and unprepares the video, and onDestroy republishes the state when the activity is finishing.
 * The analytics tracker is called at each of these transitions. When playback ends while the
 * activity is not resumed, the _finishOnResume flag delays finish until onResume.
 */
package com.adobe.dps.viewer.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.VideoOverlayTracker;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.collectionview.model.AbstractContentViewModel;
import com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This activity is started when a fullscreen video overlay is triggered.
 */
public class FullscreenVideoActivity extends DpsActivity implements
        CustomVideoView.OnReadyListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener
{
	/* Private variables */
	@Inject
	DeviceUtils _deviceUtils;
	/**
	 * The video overlay view model.
	 */
	private VideoOverlayViewModel _videoViewModel;

	/**
	 * The video tracker.
	 */
	private VideoOverlayTracker _tracker;

	@Inject
	MediaPlaybackManager _mediaManager;

	@Inject
	ViewFactory _viewFactory;

	/**
	 * The video view and controls.
	 */
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
	/**
	 * Stays true until the first onReady, so a video that does not play in context starts by
	 * itself only the first time it becomes ready, not after a later re-prepare in onStart.
	 */
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set in each onStart so that the first manual play after that reports a start event. onReady
	 * clears it when it starts playback itself, and so does the first PLAYING toggle.
	 */
	private boolean _needsAnalyticsStartEvent = false;
	/**
	 * compareAndSet in onResume consumes this flag, so a deferred finish runs only once.
	 */
	private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
	/**
	 * Null means the value has not been asked for yet; isImmersiveModeEnabled caches the
	 * DeviceUtils answer on first use.
	 */
	private Boolean _immersiveModeEnabled = null;

	/**
	 * Fullscreen button clicked handler.
	 */
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void signalData)
		{
			// The fullscreen button only ends the activity; onStop and onDestroy write the state
			// back to the model.
			finish();
		}
	};

	/**
	 * Is playing changed handler.
	 */
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object signalData)
		{
			// Ignores dispatches from this activity's own video view. Any other source that stops
			// playback closes the video and leaves fullscreen.
			if (signalData != _videoView)
			{
				// The model is shared, so playback stopping anywhere else closes this video view
				// before the screen is left.
				if (!_videoViewModel.isPlaying())
				{
					_videoView.close();
					finish();
				}
			}
		}
	};

	/**
	 * Toggle play clicked handler.
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState signalData)
		{
			if (signalData == IPlayable.PlayState.PLAYING)
			{
				// Only the first PLAYING toggle since onStart with no autoplay reports the start
				// events; a resume event is tracked on every play.
				if (_needsAnalyticsStartEvent)
				{
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if (signalData == IPlayable.PlayState.PAUSED)
			{
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			}
			else
			{
				// Any state other than PLAYING or PAUSED is rejected.
				throw new IllegalArgumentException("Unexpected play state: " + signalData);
			}
		}
	};

	private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void signalData)
		{
			adjustVideoControlsPositionInImmersiveMode();
		}
	};

	/**
	 * Constructor.
	 */
	public FullscreenVideoActivity()
	{
		// Injection runs in the constructor, so the injected fields are set before onCreate reads
		// them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the video overlay view model
		_videoViewModel = _mediaManager.getFullscreenVideoOverlay();
		// The activity cannot work without an overlay model, so it fails fast.
		if (_videoViewModel == null)
		{
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = (VideoOverlayTracker) _videoViewModel.getTracker();
		// Subscribed here and removed in onDestroy.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay overlay = _videoViewModel.model;

		ViewGroup activityContentView = _viewFactory.createFullscreenVideoView(this);
		setContentView(activityContentView);

		// Get inflated Views
		_videoView = (CustomVideoView) activityContentView.findViewById(R.id.videoView);

		// Set the URI that the video will play from BEFORE READY is called
		_videoView.setDataUri(overlay.uri);

		// Set the ready listener before the video view is ready
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);

		_videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap shows or hides the controls only when the overlay allows pausing;
				// otherwise the controls stay hidden.
				if (_videoViewModel.model.allowPause)
				{
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (FullscreenCustomVideoControls) activityContentView.findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// A saved seek time equal to the finished position means the last run ended, so the model
		// is reset and the video starts over. For example, a video that finished at 30000 has both
		// values at 30000 and is reset.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		{
			_videoViewModel.reset();
		}

		getDeviceFlippedSignal().add(_deviceFlippedHandler);
	}

	@Override
	public void onReady()
	{
		// onReady may fire after each prepare, so the controls are positioned again each time.
		adjustVideoControlsPositionInImmersiveMode();
		// Seek to the desired seek time
		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Plays if the model says it was playing, or on the first ready of a video not played in
		// context. For example, with playInContext false the first ready tracks a start and plays,
		// while a later ready with isPlaying false stays paused.
		if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
		{
			_needsAnalyticsStartEvent = false;

			// An in-context video carries on from the inline view, so it is tracked as a resume
			// rather than a start.
			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying()
	{
		_tracker.trackVideoStop(_videoView.getProgress());
		_tracker.trackStop();

		// Recording the end position lets the next onCreate detect a finished video and reset it.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();

		// If the activity is not resumed, finish is deferred to onResume through _finishOnResume.
		if (isActivityResumed())
		{
			finish();
		}
		else
		{
			_finishOnResume.set(true);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Prepare the video view to begin playing
		_needsAnalyticsStartEvent = true;
		// Preparing leads to the onReady callback, which does the seek and the optional autoplay.
		_videoView.prepare();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (_finishOnResume.compareAndSet(true, false))
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (this.isFinishing())
		{
			// Re-sets the current values with DispatchChange.YES so that other subscribers learn
			// the state saved in onStop, which used NO. Passing _videoView as the source makes
			// this activity's own handler ignore the dispatch.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);
			// In-context videos skip stop tracking here.
			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
		}

		// The video is closed and the handler unsubscribed on every destroy, including those
		// caused by configuration changes.
		_videoView.close();
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing 0, 0 removes the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Recreate activity if it is started with a new intent (instead of bringing activity to front)
		this.recreate();
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
		// An error is handled like the end of playback: stop tracking, a model reset and finish.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// super runs first so the controls get the touch. Then, only while the controls are
		// visible, ACTION_DOWN pauses the hide timer and ACTION_UP re-enables it.
		boolean retval = super.dispatchTouchEvent(ev);

		// If user is touching controls, stop hide timer, if the user stops touching, re-enable hide timer.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				_videoControls.setHideTimerEnabled(false);
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return retval;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The position is saved only while the video is prepared.
		if (_videoView.isPrepared())
		{
			// Save the video position
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

			// Save if the video was playing
			if (this.isChangingConfigurations() || this.isFinishing())
			{
				// On a rotation or finish the real playing state is kept. When going to the
				// background the model is marked not playing, so onReady does not autoplay on
				// return.
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
			}
			else
			{
				_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
			}
		}

		// Pause the video before closing
		if (_videoView.getState() == CustomVideoView.State.PLAYING)
		{
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();

		}
		_videoView.unprepare();

		// Stop tracking runs here only when leaving for the background; a finishing activity is
		// tracked in onDestroy.
		if (!this.isChangingConfigurations() && !this.isFinishing())
		{
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
	}

	/**
	 * Toggles whether or not the video controls should be visible. If visibility is set to false, then hide timer will be disabled.
	 */
	private void toggleControlVisibility()
	{
		// A start event is tracked on every tap that toggles the controls.
		_tracker.trackStart(false);
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode()
	{
		// In immersive mode, position the controls above the soft navigation bar so it does not block them. Controls layout fills the parent width.
		if (isImmersiveModeEnabled())
		{
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(size);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
			// Places the controls at the bottom of the full display. For example, a real height of
			// 1920 with 150-pixel controls gives a top margin of 1770, and a 144-pixel bottom
			// navigation bar brings it to 1626.
			layoutParams.topMargin = size.y - _videoControls.getHeight();
			// Create margin to prevent nav bar from blocking controls.
			switch (_deviceUtils.getSoftNavigationBarPosition(this))
			{
				case BOTTOM:
					layoutParams.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
					break;
				case LEFT:
					// For a side navigation bar, the controls are inset horizontally by the bar's
					// width instead.
					layoutParams.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
					layoutParams.rightMargin = 0;
					break;
				case RIGHT:
					layoutParams.leftMargin = 0;
					layoutParams.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
					break;
				default:
					break;
			}
			_videoControls.setLayoutParams(layoutParams);
		}
	}

	private boolean isImmersiveModeEnabled()
	{
		if (_immersiveModeEnabled == null)
		{
			_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
		}
		return _immersiveModeEnabled;
	}

}
