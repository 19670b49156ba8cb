/*
 * Video overlay that wires a play/pause button, a fullscreen button and a seek bar to a
 * CustomVideoView. Button taps do not control playback directly; they dispatch signals that
 * package-level callers obtain through the getters, while seek-bar drags call seekTo, pause and
 * play on the view. The view's ready, progress and play-state callbacks feed back into the seek
 * bar and the play button icon. setCustomVideoView must be called before the controls act on
 * playback, and each user interaction restarts a timer that hides the overlay.
 */
package com.adobe.dps.viewer.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnReadyListener,
        CustomVideoView.OnProgressListener,
        CustomVideoView.OnPlayStateChangeListener {

    public enum FullscreenState {
        YES, NO
    }

    @Inject SignalFactory _signalFactory;
    @Inject ViewFactory _viewFactory;

    protected CustomVideoView _videoView;
    private boolean _wasPlaying;
    private int _seekToWhenReady = 0;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    private final ImageView _togglePlayButton;
    private final ImageView _fullscreenButton;
    private final SeekBar _seekBar;

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection has to come first: the two factory fields are null until the application graph
        // fills them, and the next lines use both.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // Inflation into this layout must precede the dpsFindViewById lookups below, which would
        // otherwise return null.
        _viewFactory.inflateVideoControls(getContext(), this);

        _togglePlayButton = (ImageView) this.dpsFindViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        // The signal carries the requested state, which is the opposite of the
                        // current one: a playing video yields PAUSED.
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }
            }
        });
        _fullscreenButton = (ImageView) this.dpsFindViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });
        _seekBar = (SeekBar) this.dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    public void setCustomVideoView(CustomVideoView videoView) {
        // Listeners are removed from the previous view so it no longer updates this seek bar; the
        // new view is then used without a null check.
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }
        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // Remembered so onReady can restore this position after it resets the seek bar's maximum,
        // since a value set before the duration is known may be clamped.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    public void setHideTimerEnabled(boolean enable) {
        // Nothing is scheduled while the overlay is hidden; when visible, enabling cancels any
        // pending hide and reposts it, so the overlay disappears 4000 ms after the last
        // interaction, e.g. taps at 0 s and 3 s hide it at 7 s.
        if (this.getVisibility() == View.VISIBLE) {
            if (enable) {
                this.removeCallbacks(_hideControlsRunnable);
                this.postDelayed(_hideControlsRunnable, 4000);
            } else {
                this.removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    void setFullscreenState(FullscreenState fullscreenState) {
        if (fullscreenState == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }
        if (fullscreenState == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_video_collapse));
        } else {
            _fullscreenButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_video_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    public View dpsFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onReady() {
        if (_videoView == null) return;

        // Using the duration as the maximum keeps seek-bar progress in the same units that
        // onProgress reports and seekTo receives.
        _seekBar.setMax(_videoView.getDuration());
        _seekBar.setProgress(_seekToWhenReady);
    }

    @Override
    public void onProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(Playing playing) {
        Resources resources = this.getResources();
        if (playing == Playing.YES) {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
        } else {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (_videoView == null) return;
        if (fromUser) {
            // Only user drags seek; the programmatic setProgress in onProgress arrives with
            // fromUser false, so the view's own progress reports never trigger a seek back.
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView == null) return;
        // Whether playback should resume is recorded before pausing for the drag;
        // onStopTrackingTouch reads it and then clears it.
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _wasPlaying = true;
        }
        _videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView == null) return;
        if (_wasPlaying) {
            _videoView.play();
        }
        _wasPlaying = false;
    }
}
