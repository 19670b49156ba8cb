/*
 * Plays the video at a URI through a MediaPlayer that renders into a TextureView it creates as its
 * only child, scaled to fit and centred in this view. A State field moves through UNPREPARED,
 * PREPARING, READY, PAUSED and PLAYING, and listeners are told about readiness, progress,
 * completion, errors and changes into or out of PLAYING. prepare adds the TextureView, and the
 * player is built once its SurfaceTexture is available; onPrepared then seeks to the saved
 * position and starts playback if play was asked for earlier. Pausing or unpreparing keeps a
 * bitmap of the last frame, drawn over the video until playback resumes. Detaching from the window
 * unprepares, and attaching again restores playback that was running.
 */
package com.adobe.dps.viewer.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Custom VideoView wrapper that adds support for auto resizing, and more play or pause states.
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener,
                                                          MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
                                                          TextureView.SurfaceTextureListener
{
	@Inject SignalFactory _signalFactory;
	@Inject MediaUtils _mediaUtils;

	/**
	 * Dispatched with this view just before each new MediaPlayer is constructed; exposed to the
	 * package through getCreatingMediaPlayerSignal.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
	private final AudioManager _audioManager;
	private final List<OnReadyListener> _readyListeners;
	private final List<OnFinishedListener> _finishedListeners;
	private final List<OnProgressListener> _progressListeners;
	private final List<OnErrorListener> _errorListeners;
	private final List<OnPlayStateChangeListener> _playStateChangeListeners;

	private MediaPlayer _mediaPlayer = null;
	private Surface _surface = null;
	private TextureView _textureView = null;
	/**
	 * Read when the player is created, so a new URI takes effect at the next prepare.
	 */
	private Uri _dataUri = null;
	private Dimension _size = null;
	private State _state = null;
	/**
	 * Last known position in milliseconds: set by seekTo and by each progress update, returned by
	 * getProgress while unprepared, and sought to in onPrepared.
	 */
	private int _seekProgress = 0;
	/**
	 * Set in onPrepared when the video has an audio track, or on any API level of 15 or lower; in
	 * this class it is only ever set to true.
	 */
	private boolean _shouldRequestAudioFocus;

	/**
	 * True when playback should start as soon as the player reaches READY: set by play before
	 * preparation finishes or by a detach while playing, cleared by pause, by a failed creation or
	 * by onPrepared.
	 */
	private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
	/**
	 * Taken once from the first prepared player and never reset here, so it still applies after
	 * later prepares.
	 */
	private Dimension _videoDimensions = null;
	private int _videoDuration = 0;

	/**
	 * Frame captured on pause or unprepare; dispatchDraw paints it over the TextureView until play
	 * or onPrepared recycles it.
	 */
	private Bitmap _screenshot = null;
	private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

	private Runnable _progressUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			sendProgressUpdate();
		}
	};

	/**
	 * Full focus gain restores full volume, a duckable loss lowers it to 0.2, and either kind of
	 * loss pauses playback, which also gives up focus when the video has audio.
	 */
	private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener =
		new AudioManager.OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				switch (focusChange)
				{
				case AudioManager.AUDIOFOCUS_GAIN:
					DpsLog.d(DpsLogCategory.AUDIO,
						"Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
					if (_mediaPlayer != null)
					{
						_mediaPlayer.setVolume(1f, 1f);
					}
					break;

				case AudioManager.AUDIOFOCUS_LOSS:
					DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
					pause();
					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
					pause();
					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					DpsLog.d(DpsLogCategory.AUDIO,
						"Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
					if (_mediaPlayer != null)
					{
						_mediaPlayer.setVolume(0.2f, 0.2f);
					}
					break;

				default:
					DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
					break;
				}
			}
		};
	private boolean _hasDeviceAudioFocus = false;

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Must come first, because the next lines read the injected fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		_audioManager = _mediaUtils.getAudioManager();
		// Runs before the listener lists exist; this works because moving from null to UNPREPARED
		// notifies no one.
		setState(State.UNPREPARED);
		_dataUri = Uri.parse("");
		_size = Dimension.NULL;
		_readyListeners = new ArrayList<>();
		_finishedListeners = new ArrayList<>();
		_progressListeners = new ArrayList<>();
		_errorListeners = new ArrayList<>();
		_playStateChangeListeners = new ArrayList<>();
		setSoundEffectsEnabled(false);
	}

	public void prepare()
	{
		if (_state != State.UNPREPARED)
		{
			return;
		}

		setState(State.PREPARING);

		// First prepare adds a TextureView; onSurfaceTextureAvailable then creates the player. On
		// a later prepare the view is reused, and if its texture is not yet available
		// createMediaPlayer returns and the callback does the work.
		if (_textureView == null)
		{
			FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                             ViewGroup.LayoutParams.MATCH_PARENT);
			_textureView = new TextureView(getContext());
			_textureView.setLayoutParams(layoutParams);
			_textureView.setSurfaceTextureListener(this);
			_textureView.setScaleX(1.00001f); // deliberately not exactly 1
			addView(_textureView);
		}
		else
		{
			createMediaPlayer(_textureView.getSurfaceTexture());
		}
	}

	public void unprepare()
	{
		// Saves the current position into _seekProgress so the next onPrepared can seek back to
		// it.
		updateProgress();
		if (_mediaPlayer != null)
		{
			takeScreenshot();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		setState(State.UNPREPARED);
	}

	private void takeScreenshot()
	{
		// Captures only on API levels above 17 and only once the texture exists; a failure is
		// logged and leaves no screenshot.
		if (Build.VERSION.SDK_INT > 17 && _textureView.isAvailable())
		{
			try
			{
				_screenshot = _textureView.getBitmap();
			}
			catch (Throwable t)
			{
				DpsLog.e(DpsLogCategory.VIDEO, t,
					"Failed to generate a video snapshot. This may result in a black screen.");
			}
		}
	}

	public void close()
	{
		if (_hasDeviceAudioFocus
		    && _audioManager.abandonAudioFocus(_onAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			_hasDeviceAudioFocus = false;
		}
		if (_mediaPlayer != null)
		{
			if (_state != State.UNPREPARED)
			{
				_mediaPlayer.release();
			}
			_mediaPlayer = null;
		}
		if (_screenshot != null)
		{
			_screenshot.recycle();
			_screenshot = null;
		}
		if (_textureView != null)
		{
			_textureView.setKeepScreenOn(false);
			removeView(_textureView);
			_textureView = null;
		}
		if (_surface != null)
		{
			_surface.release();
			_surface = null;
		}
		setState(State.UNPREPARED);
	}

	public void play()
	{
		if (!isPrepared())
		{
			_needsPlayOnPrepared.set(true);
			// When already PREPARING only the flag is needed, because onPrepared calls play again.
			if (_state != State.UNPREPARED)
			{
				return;
			}
			prepare();
			if (_state == State.UNPREPARED)
			{
				// prepare failed at once and the error listeners were told
				return;
			}
		}
		else if (_state != State.PLAYING)
		{
			if (_screenshot != null)
			{
				_screenshot.recycle();
				_screenshot = null;
			}

			// Focus is asked for only when the video has audio and focus is not already held;
			// playback starts even if the request is refused.
			if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus)
			{
				int result = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
				                                             AudioManager.STREAM_MUSIC,
				                                             AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					_hasDeviceAudioFocus = true;
				}
				else
				{
					DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
				}
				_mediaPlayer.setVolume(1f, 1f);
			}
			else
			{
				DpsLog.i(DpsLogCategory.AUDIO,
				         "Audio focus NOT requested. " +
				         "Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
				         _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
			}

			_mediaPlayer.start();
			setState(State.PLAYING);
		}
		// Reached both after a successful prepare and after starting, so the screen stays on and
		// the 300 ms progress loop begins in either case.
		_textureView.setKeepScreenOn(true);
		postDelayed(_progressUpdate, 300);
	}

	public void pause()
	{
		// Cleared first so that a pending preparation does not start playback on its own.
		_needsPlayOnPrepared.set(false);
		if (_state == State.PLAYING && _mediaPlayer != null)
		{
			_mediaPlayer.pause();
			takeScreenshot();
			_textureView.setKeepScreenOn(false);
			setState(State.PAUSED);
		}
		if (_shouldRequestAudioFocus)
		{
			// Focus is released whenever the video has audio, even if the view was not playing;
			// the flag is cleared only when focus was held and the release was granted.
			int result = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
			if (_hasDeviceAudioFocus)
			{
				switch (result)
				{
				case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
					DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
					_hasDeviceAudioFocus = false;
					break;

				case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
					DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
					break;

				default:
					DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", result, _dataUri);
					break;
				}
			}
		}
	}

	public void seekTo(int msec, boolean prepareIfUnprepared)
	{
		// Stored even while unprepared or preparing, so onPrepared applies it later.
		_seekProgress = msec;
		if (!isPrepared())
		{
			if (_state == State.UNPREPARED && prepareIfUnprepared)
			{
				prepare();
			}
		}
		else
		{
			_mediaPlayer.seekTo(msec);
			post(_progressUpdate);
		}
	}

	public void addOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.add(listener);
	}

	public void addOnFinishedListener(OnFinishedListener listener)
	{
		_finishedListeners.add(listener);
	}

	public void addOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.add(listener);
	}

	public void addOnErrorListener(OnErrorListener listener)
	{
		_errorListeners.add(listener);
	}

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.add(listener);
	}

	public void removeOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.remove(listener);
	}

	public void removeOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.remove(listener);
	}

	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.remove(listener);
	}

	public int getProgress()
	{
		if (!isPrepared() || _mediaPlayer == null)
		{
			// Before the player is ready, the last saved position stands in for the current one.
			return _seekProgress;
		}
		return _mediaPlayer.getCurrentPosition();
	}

	public Uri getDataUri()
	{
		return _dataUri;
	}

	public Dimension getDisplayedVideoSize()
	{
		return _size;
	}

	public State getState()
	{
		return _state;
	}

	public int getDuration()
	{
		if (isPrepared())
		{
			// Refreshed only while prepared; otherwise the last known duration is returned, which
			// is 0 before the first prepare.
			_videoDuration = _mediaPlayer.getDuration();
		}
		return _videoDuration;
	}

	public void setDataUri(Uri dataUri)
	{
		_dataUri = dataUri;
	}

	public void setSize(Dimension size)
	{
		_size = size;
	}

	public boolean isPrepared()
	{
		return _state != State.UNPREPARED && _state != State.PREPARING;
	}

	public boolean isPlaying()
	{
		// Counts a pending start as playing, so this is true during preparation after play was
		// called.
		return _state == State.PLAYING || _needsPlayOnPrepared.get();
	}

	Signal<CustomVideoView> getCreatingMediaPlayerSignal()
	{
		return _creatingMediaPlayerSignal;
	}

	private void sendProgressUpdate()
	{
		updateProgress();
		// The loop re-posts itself every 300 ms only while PLAYING, so any other state ends it.
		if (_state == State.PLAYING)
		{
			postDelayed(_progressUpdate, 300);
		}
	}

	private void updateProgress()
	{
		_seekProgress = getProgress();
		for (OnProgressListener listener : _progressListeners)
		{
			listener.onProgress(_seekProgress);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// unprepare ran while the player was preparing, so the result is ignored.
		if (_state == State.UNPREPARED)
		{
			return;
		}

		boolean needsToRecreateSurface = false;

		if (_screenshot != null)
		{
			_screenshot.recycle();
			_screenshot = null;
			needsToRecreateSurface = true;
		}

		_mediaPlayer.seekTo(_seekProgress);
		post(_progressUpdate);

		// When a screenshot was covering the video, the TextureView is hidden and shown again.
		if (needsToRecreateSurface)
		{
			_textureView.setVisibility(INVISIBLE);
			_textureView.setVisibility(VISIBLE);
		}

		// Track info needs API level 16 or above; older levels request focus unconditionally.
		if (Build.VERSION.SDK_INT > 15)
		{
			MediaPlayer.TrackInfo[] trackInfo = _mediaPlayer.getTrackInfo();
			for (MediaPlayer.TrackInfo trackInfoItem : trackInfo)
			{
				if (trackInfoItem.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
				{
					_shouldRequestAudioFocus = true;
					break;
				}
			}
		}
		else
		{
			_shouldRequestAudioFocus = true;
		}

		// READY is set before the ready listeners run and before the pending play, so play sees a
		// prepared player.
		setState(State.READY);
		for (OnReadyListener listener : _readyListeners)
		{
			listener.onReady();
		}

		if (_needsPlayOnPrepared.getAndSet(false))
		{
			play();
		}

		// The video size is now known, so measure and layout can fit the TextureView to it.
		requestLayout();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// return true in order to hide the errors

		for (OnErrorListener listener : _errorListeners)
		{
			listener.onError(mp, what, extra);
		}
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (isPrepared())
		{
			_textureView.setKeepScreenOn(false);
			// The player is kept in READY after finishing, so play starts it again without
			// preparing.
			setState(State.READY);
		}
		for (OnFinishedListener listener : _finishedListeners)
		{
			listener.onFinishedPlaying();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		createMediaPlayer(surfaceTexture);
	}

	/**
	 * Skipped if unprepare ran before the surface arrived. Any previous Surface is released before
	 * the new texture is wrapped. On an exception the player is released, the state returns to
	 * UNPREPARED and the error listeners are told.
	 */
	private void createMediaPlayer(SurfaceTexture surfaceTexture)
	{
		try
		{
			// UNPREPARED here means unprepare or close ran before the surface arrived.
			if (_state == State.UNPREPARED || surfaceTexture == null)
			{
				return;
			}
			_creatingMediaPlayerSignal.dispatch(this);
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setDataSource(getContext(), _dataUri);
			if (_surface != null)
			{
				_surface.release();
			}
			_surface = new Surface(surfaceTexture);
			_mediaPlayer.setSurface(_surface);
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
			MediaPlayer failedPlayer = _mediaPlayer;
			_mediaPlayer = null;
			_needsPlayOnPrepared.set(false);
			setState(State.UNPREPARED);
			// State is already UNPREPARED when listeners run, so a play that called prepare sees
			// the failure and stops.
			onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			if (failedPlayer != null)
			{
				failedPlayer.release();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
	{
		// On API levels below 17 a visible TextureView is hidden and shown again after each size
		// change.
		if (_textureView != null && Build.VERSION.SDK_INT < 17 && _textureView.getVisibility() == VISIBLE)
		{
			_textureView.setVisibility(INVISIBLE);
			_textureView.setVisibility(VISIBLE);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		// do nothing since we unprepare on window detach
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
		// do nothing
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		State previousState = _state;
		unprepare();
		// unprepare has moved the state to UNPREPARED, so the earlier state decides whether
		// playback resumes on reattach.
		if (previousState == State.PLAYING)
		{
			_needsPlayOnPrepared.set(true);
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (_needsPlayOnPrepared.get())
		{
			prepare(); // let the media player start when it is ready.
		}
	}

	private void setState(State state)
	{
		// Listeners hear only about entering or leaving PLAYING; other moves, and repeats of the
		// same state, notify no one.
		if (_state == state)
		{
			return;
		}
		if (state == State.PLAYING)
		{
			notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
		}
		else if (_state == State.PLAYING)
		{
			notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
		_state = state;
	}

	private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing)
	{
		for (OnPlayStateChangeListener listener : _playStateChangeListeners)
		{
			listener.onPlayStateChange(playing);
		}
	}

	/**
	 * Fits the video inside the measured size while keeping its aspect ratio. Example: a 960x800
	 * view and a 1920x1080 video give scale min(0.5, 0.74) = 0.5, so 960x540. Returns null before
	 * the size is known or before this view has a measured size.
	 */
	private Dimension getScaledVideoDimensions()
	{
		if (_videoDimensions == null && isPrepared())
		{
			_videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
		}
		if (_videoDimensions != null)
		{
			// do a quick and dirty scale
			float width = getMeasuredWidth();
			float height = getMeasuredHeight();
			if (width > 0 && height > 0)
			{
				float scale =
					Math.min(width / _videoDimensions.width,
					         height / _videoDimensions.height);
				int scaledWidth = Math.round(_videoDimensions.width * scale);
				int scaledHeight = Math.round(_videoDimensions.height * scale);
				return new Dimension(scaledWidth, scaledHeight);
			}
		}

		// could not get the scaled video dimensions at this point
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the full size offered by the parent, whatever the measure mode.
		setMeasuredDimension(widthSize, heightSize);

		if (_textureView != null)
		{
			Dimension scaledVideoDimensions = getScaledVideoDimensions();
			if (scaledVideoDimensions == null)
			{
				_textureView.measure(widthSize, heightSize);
			}
			else
			{
				_textureView.measure(scaledVideoDimensions.width, scaledVideoDimensions.height);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// align the video to the middle.
		if (_textureView != null)
		{
			Dimension scaledVideoDimensions = getScaledVideoDimensions();
			if (scaledVideoDimensions == null)
			{
				_textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
			else
			{
				// Integer division happens before Math.round, so an odd leftover rounds down.
				// Example: for 960x540 in 960x800, left is 0 and top is (800 - 540) / 2 = 130.
				int left = Math.round((getMeasuredWidth() - scaledVideoDimensions.width) / 2);
				int top = Math.round((getMeasuredHeight() - scaledVideoDimensions.height) / 2);
				_textureView.layout(left, top, left + scaledVideoDimensions.width, top + scaledVideoDimensions.height);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Drawn after the children, so the screenshot covers the TextureView, in the same centred
		// rectangle as onLayout gives it.
		if (_screenshot != null)
		{
			int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			Dimension scaledVideoDimensions = getScaledVideoDimensions();
			if (scaledVideoDimensions == null)
			{
				_screenshotCanvasRect.set(0, 0, measuredWidth, measuredHeight);
			}
			else
			{
				int left = Math.round((measuredWidth - scaledVideoDimensions.width) / 2);
				int top = Math.round((measuredHeight - scaledVideoDimensions.height) / 2);
				_screenshotCanvasRect.set(left, top, left + scaledVideoDimensions.width,
				                          top + scaledVideoDimensions.height);
			}
			canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
		}
	}

	public enum State
	{
		UNPREPARED, PREPARING, READY, PAUSED, PLAYING
	}

	public interface OnReadyListener
	{
		void onReady();
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnProgressListener
	{
		void onProgress(int msec);
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing
		{
			YES, NO
		}

		void onPlayStateChange(Playing isPlaying);
	}
}
