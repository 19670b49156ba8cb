/*
 * Shows an audio overlay as a frame image that follows playback progress, and toggles play and
 * pause on tap. The constructor reuses a matching AudioPlayable from the playback manager or
 * builds one. It then wires a lifecycle delegate whose visibility callbacks turn progress updates
 * on or off. Progress callbacks pick a frame asset and schedule a background decode; the decode
 * publishes the bitmap and invalidates the view, and onDraw promotes it. Three option slots (next,
 * current, swap) rotate under _swapLock between the progress listener, the decode runnable and
 * onDraw, and a decoded bitmap that will not be shown is recycled.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.AudioOverlay;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.IPlayableContent;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.MediaUtils;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View
        implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener, IOverlayActionTarget {
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;

    private final AudioOverlay _overlay;
    private final OverlayLifecycleDelegate _lifecycle;
    private final ThreadUtils _threadUtils;

    private final BackgroundExecutor _executor;
    /**
     * Options holding the bitmap now drawn, with the asset it came from; replaced when onDraw
     * promotes the next frame.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    /**
     * Decoded frame waiting for onDraw, and the asset requested for it; a non-null value in either
     * means a frame is in flight.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * Options of the previously shown frame, handed to the next decode as its input and cleared
     * once taken.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the frame slots and the pending update; taken by the progress listener, the decode
     * runnable and onDraw.
     */
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Latest progress that arrived while a frame was in flight; onDraw replays it after promoting
     * that frame.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    private final com.adobe.dps.viewer.image.BitmapFactory _bitmapFactory;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final int _memoryEstimate;

    /**
     * Playable that drives playback for this overlay; it may be one already held by the playback
     * manager.
     */
    private AudioPlayable _audioPlayable = null;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Set while the overlay is in view or near; it gates listener registration, publishing of
     * decoded frames and drawing.
     */
    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(final CollectionContext collectionContext, final DynamicContentContext contentContext,
            final AudioOverlay overlay, final BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
            MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager,
            final com.adobe.dps.viewer.image.BitmapFactory bitmapFactory, final BitmapUtils bitmapUtils,
            final SignalFactory signalFactory) {
        super(collectionContext.getActivity());
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = backgroundExecutor;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;

        // Memory for at most two frames sized like the first pause asset: five 100x100 pause
        // assets count as 2 times the estimate for 100x100, and a missing size gives 0.
        int memEstimate = 0;
        if (_pauseAssets != null && !_pauseAssets.isEmpty()) {
            final Asset firstAsset = _pauseAssets.get(0);
            final Dimension assetDim = firstAsset.size;
            if (assetDim != null) {
                memEstimate = Math.min(_pauseAssets.size(), 2)
                        * bitmapUtils.getEstimatedBitmapSizeInBytes(assetDim.width, assetDim.height);
            }
        }
        _memoryEstimate = memEstimate;

        // Reuse the playable already bound to this overlay: the background playable when the
        // overlay keeps playing in background, otherwise the focus content. A match needs both the
        // article id and the overlay id to be equal.
        if (_overlay.continuePlayingInBackground) {
            final AudioPlayable backgroundPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();

            if (backgroundPlayable != null && backgroundPlayable.getArticle().getId()
                    .equals(_contentContext.getDynamicContent().getId())
                    && backgroundPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundPlayable;
            }
        } else {
            final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();

            if (focusContent instanceof AudioPlayable) {
                final AudioPlayable focusPlayable = (AudioPlayable) focusContent;

                if (focusPlayable.getArticle().getId().equals(_contentContext.getDynamicContent().getId())
                        && focusPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                    _audioPlayable = focusPlayable;
                }
            }
        }

        // With no matching playable, a new one is created, given the pause asset count (0 when
        // there are none).
        if (_audioPlayable == null) {
            _audioPlayable = new AudioPlayable((Article) _contentContext.getDynamicContent(), _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(), threadUtils, mediaUtils, mediaPlaybackManager,
                    _collectionContext.getFragment());
        }

        // In-view and near turn progress updates on; far, outside and exit-far turn them off.
        _lifecycle = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(),
                _overlay.autoStart, _overlay.autoStartDelay, _collectionContext, backgroundExecutor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(final int size, final WindowLocation windowLocation) {
                super.onNear(size, windowLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(final int size, final WindowLocation windowLocation) {
                super.onFar(size, windowLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Unless the overlay plays in background, its audio is reset and released when it
                // loses focus.
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Auto-start plays only from the beginning; a playable whose progress is already
                // above 0 is left alone. play is always invoked on the UI thread, and it is posted
                // there when this runs off the main thread.
                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getPlayDelegate().play();
                            }

                        }, 0, false);
                    } else {
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            // Reports full readiness in every state.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(final Object blocker) {
                // While audio is playing, any blocker is refused and false returned, including the
                // one added by enableProgressUpdates(false).
                if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    return super.addVisibilityBlocker(blocker);
                }
                return false;
            }
        };
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                // Claims the gesture only when the overlay is in view.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent ev) {
                // Taps are ignored outside IN_VIEW. Otherwise the tap marks a manual start and
                // toggles playback: PAUSED or RESET plays, PLAYING pauses, and any other state
                // throws.
                if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }

                _lifecycle.manuallyStart();

                final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                switch (playDelegate.getPlayState()) {
                case PAUSED:
                case RESET:
                    DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                    playDelegate.play();
                    break;
                case PLAYING:
                    DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                    playDelegate.pause();
                    break;
                default:
                    throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                }
                return true;
            }
        };

    }

    /**
     * Snapshot of the last onProgress arguments; only the most recent one is kept.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    /**
     * Receives playback progress and picks the frame to show; it is registered only while progress
     * updates are enabled and at least one asset exists.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(final boolean isPlaying, final int currentProgress, final int maxProgress) {
            synchronized (_swapLock) {
                // A frame is still being decoded or drawn; remember the latest progress for later
                if (_nextAsset != null || _nextOptions != null) {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                } else {
                    // No frame is in flight, so any older pending update is obsolete.
                    _pendingProgressUpdate = null;
                }

                // Playing with progress past 0 uses the pause assets; at 0 or when not playing,
                // the play assets are used.
                final List<Asset> activeAssets = isPlaying && currentProgress != 0 ? _pauseAssets : _playAssets;
                if (activeAssets != null && !activeAssets.isEmpty()) {

                    // The frame index scales progress to the list and clamps it. With 8 assets,
                    // 30/120 gives 0.25*8 = index 2, and 120/120 gives 8, clamped to 7. A
                    // maxProgress of 0 or less gives index 0.
                    final float percent = maxProgress <= 0 ? 0 : (float) currentProgress / (float) maxProgress;
                    final int framePosition = Math.max(0, Math.min((int) (percent * activeAssets.size()),
                            activeAssets.size() - 1));
                    final Asset targetAsset = activeAssets.get(framePosition);

                    // Skips a frame that is already shown or already requested. A new target
                    // claims the next slot, so later calls queue as pending until onDraw frees it.
                    if (targetAsset != null && targetAsset != _nextAsset && targetAsset != _currentAsset) {
                        _nextAsset = targetAsset;
                        _executor.execute(_decodeRunnable);
                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            final Asset asset;
            final BitmapFactory.Options inOptions;

            // Takes the requested asset and the reusable swap options under the lock, clearing the
            // swap slot so that no other decode takes the same options. A null asset means nothing
            // is waiting to be decoded.
            synchronized (_swapLock) {
                asset = _nextAsset;
                if (asset == null) {
                    return;
                }
                inOptions = _swapOptions;
                _swapOptions = null;
            }

            // Decoding runs outside the lock; the result carries the frame bitmap in inBitmap,
            // which is where onDraw reads it.
            final BitmapFactory.Options outOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay,
                    _lifecycle.getLifecycleState(), asset, inOptions);

            synchronized (_swapLock) {
                // If updates were turned off during the decode, the fresh bitmap is recycled
                // instead of published.
                if (_progressUpdatesEnabled) {
                    _nextOptions = outOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (outOptions.inBitmap != null) {
                    outOptions.inBitmap.recycle();
                }
            }
        }

    };

    /**
     * Acts only on a change of state, so repeated calls with the same value do nothing.
     */
    private void enableProgressUpdates(final boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                // Enabling removes this view as a visibility blocker, and listens for progress
                // only when some play or pause asset exists.
                _lifecycle.removeVisibilityBlocker(this);

                if ((_playAssets != null && _playAssets.size() > 0)
                        || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else if (_progressUpdatesEnabled) {
            // Disabling adds this view as a blocker and stops progress callbacks. It then empties
            // the next and current slots and recycles each bitmap held in the next, current and
            // swap slots, so the next enable decodes afresh.
            _progressUpdatesEnabled = false;
            _lifecycle.addVisibilityBlocker(this);

            _audioPlayable.setProgressListener(null);
            synchronized (_swapLock) {
                _nextAsset = null;
                if (_nextOptions != null && _nextOptions.inBitmap != null) {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }
                _nextOptions = null;
                _currentAsset = null;
                if (_currentOptions != null && _currentOptions.inBitmap != null) {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }
                _currentOptions = null;
                if (_swapOptions != null && _swapOptions.inBitmap != null) {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        // Frames are counted only in IN_VIEW and NEAR, the states whose callbacks turn progress
        // updates on.
        switch (state) {
        case IN_VIEW:
        case NEAR:
            return _memoryEstimate;
        default:
            return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type triggeringEvent) {
        // Runs the action on the UI thread, then signals the delegate once it returns.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final Bitmap bitmap;

        synchronized (_swapLock) {
            // A published frame is promoted: it becomes current, and the old current moves to the
            // swap slot for reuse by the next decode.
            if (_nextOptions != null) {
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;
                // The next slot is free again, so the queued progress is replayed. The nested
                // onProgress retakes _swapLock, which Java allows because monitors are reentrant.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            } else {
                bitmap = null;

            }

            // Scale the frame to fit the view and center it
            if (bitmap != null && _progressUpdatesEnabled) {
                // Fits the bitmap inside the view, keeping its aspect ratio. A 200x200 bitmap in a
                // 400x300 view gives scale 1.5 and a 300x300 rect at offset (50, 0).
                final float scale = Math.min((float) getMeasuredWidth() / bitmap.getWidth(),
                        (float) getMeasuredHeight() / bitmap.getHeight());
                final int scaledWidth = Math.round(bitmap.getWidth() * scale);
                final int scaledHeight = Math.round(bitmap.getHeight() * scale);
                final int offsetX = Math.round((getMeasuredWidth() - scaledWidth) / 2);
                final int offsetY = Math.round((getMeasuredHeight() - scaledHeight) / 2);
                _canvasRect.set(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
