/*
 * Holds a video overlay's playback state: the current seek time, a playing flag, and the seek time
 * at which playback finished. Seek and play changes are announced through two signals. Setters
 * write under the inherited write lock and dispatch only when given DispatchChange.YES, after the
 * lock is released. Getters read under the read lock. The constructor also builds an analytics
 * tracker for the overlay and its collection element.
 */
package com.adobe.dps.viewer.collectionview.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.OverlayTracker;
import com.adobe.dps.viewer.analytics.VideoOverlayTracker;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.content.overlays.CustomVideoView;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

  /**
   * Current playback position.
   */
  private int _seekTime = 0;

  /**
   * Indicates whether or not the video is currently playing.
   */
  private boolean _isPlaying = false;

  /**
   * Seek time at which playback finished, or -1 if not set.
   */
  private int _finishedPlayingSeekTime = -1;

  /**
   * This works only because the superclass constructor has already injected _signalFactory when
   * this initializer runs. Listeners receive the sending video view.
   */
  private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();

  private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

  private VideoOverlayTracker _tracker;

  public VideoOverlayViewModel(final VideoOverlay overlay, final DynamicContent parentContent,
      final CollectionElement collectionElement) {
    super(overlay, parentContent);
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // parentContent is cast to Article, so any other non-null DynamicContent type throws
    // ClassCastException here.
    _tracker = new VideoOverlayTracker(overlay, (Article) parentContent, collectionElement);
  }

  public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
    return _seekTimeChangedSignal;
  }

  public void setSeekTime(final int seekTime, final CustomVideoView sender,
      final DispatchChange dispatchChange) {
    _writeLock.lock();
    try {
      _seekTime = seekTime;
    } finally {
      _writeLock.unlock();
    }
    // The signal is dispatched after the write lock is released, so listeners run without this
    // lock held.
    if (dispatchChange == DispatchChange.YES) {
      _seekTimeChangedSignal.dispatch(sender);
    }
  }

  /**
   * Gets the current seek time.
   */
  public int getSeekTime() {
    _readLock.lock();
    try {
      return _seekTime;
    } finally {
      _readLock.unlock();
    }
  }

  public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
    return _isPlayingChangedSignal;
  }

  public void setPlaying(final boolean isPlaying, final Object sender,
      final DispatchChange dispatchChange) {
    _writeLock.lock();
    try {
      _isPlaying = isPlaying;
    } finally {
      _writeLock.unlock();
    }
    if (dispatchChange == DispatchChange.YES) {
      _isPlayingChangedSignal.dispatch(sender);
    }
  }

  public boolean isPlaying() {
    _readLock.lock();

    try {
      return _isPlaying;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * The value stays until it is overwritten, and reset does not touch it. So -1 is returned only
   * before the first call.
   */
  public void setFinishedSeekTime(final int seekTime) {
    _finishedPlayingSeekTime = seekTime;
  }

  public int getFinishedSeekTime() {
    return _finishedPlayingSeekTime;
  }

  /**
   * Resets the viewmodel so it can be used again.
   */
  public void reset() {
    // Restores the initial seek time of 0 and the not-playing state without dispatching either
    // signal. The finished seek time is kept.
    _writeLock.lock();

    try {
      _isPlaying = false;
      _seekTime = 0;
    } finally {
      _writeLock.unlock();
    }
  }

  public OverlayTracker getTracker() {
    return _tracker;
  }

}
