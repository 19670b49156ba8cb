package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Video Overlay Tracker
 */
public class VideoOverlayTracker extends OverlayTracker {
    
    /**
     * Holds the "videoName", "mediaSettings" and "progress" entries sent with every trackMedia
     * call. "mediaSettings" appears only after the first trackVideoStart.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<String, Object>();
    
    /**
     * This is the last reported play state. Each trackVideo* call reports only when it changes
     * this state, so repeated events are dropped.
     */
    private VideoPlayState _videoPlayState; 
    private final Object _videoPlayStateLock = new Object();
    private AtomicBoolean _isOverlayStarted;

    /**
     * A new tracker starts UNINITIALIZED and not started.
     */
    public VideoOverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
        super(overlay, article, collectionElement);
        _videoPlayState = VideoPlayState.UNINITIALIZED;
        _isOverlayStarted = new AtomicBoolean(false);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Override
    public void trackStart(boolean isAutoPlay) {
        // Start and stop must alternate. A second trackStart before trackStop is ignored, and so
        // is a trackStop that had no start.
        if (_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoPlay);
        }
    }
    
    @Override
    public void trackStop() {
        if (_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }
    
    /**
     * This function should be called whenever the video's play event occurs.
     * @param videoDurationMillis - the TOTAL duration of the video, in milliseconds.
     * @param currentPlayPositionMillis - the current play position, in milliseconds.
     */
    public void trackVideoStart(int videoDurationMillis, int currentPlayPositionMillis) {
        synchronized (_videoPlayStateLock) {
            // Settings are built once, on the first play, because the total duration is only
            // passed here.
            if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(videoDurationMillis);
            }
            
            if (_videoPlayState != VideoPlayState.PLAYING) {
                // Progress is sent in whole seconds rounded up, e.g. 1200 ms becomes 2.0 and 0 ms
                // stays 0.0.
                _mediaMetrics.put("progress", Math.ceil(currentPlayPositionMillis / 1000.0));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }
    
    /**
     * This function should be called whenever the video's stop event occurs.
     * @param currentPlayPositionMillis - the current play position, in milliseconds.
     */
    public void trackVideoStop(int currentPlayPositionMillis) {

        // Stop, pause and resume need the settings made by trackVideoStart. Until then they only
        // log a warning and return.
        if (!_mediaMetrics.containsKey("mediaSettings")) { 
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            if (_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(currentPlayPositionMillis / 1000.0));
                _tracker.trackMedia("VideoStop", _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }
    
    /**
     * This function should be called whenever the video's pause event occurs.
     * @param currentPlayPositionMillis - the current play position, in milliseconds.
     */
    public void trackVideoPause(int currentPlayPositionMillis) {

        if (!_mediaMetrics.containsKey("mediaSettings")) { 
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }

        synchronized (_videoPlayStateLock) {
            // A pause after a stop is ignored, so a stopped video is never reported as paused.
            if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(currentPlayPositionMillis / 1000.0));
                _tracker.trackMedia("VideoPause", _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }
    
    /**
     * This function should be called whenever the video's resume event occurs.
     * @param currentPlayPositionMillis - the current play position, in milliseconds.
     */
    public void trackVideoResume(int currentPlayPositionMillis) {

        if (!_mediaMetrics.containsKey("mediaSettings")) { 
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        
        synchronized (_videoPlayStateLock) {
            // Reports a resume from PAUSED or STOPPED and does nothing while already PLAYING.
            if (_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(currentPlayPositionMillis / 1000.0));
                _tracker.trackMedia("VideoResume", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }
    
    /**
     * The media settings take the video length in seconds, not milliseconds.
     * @param videoDurationMillis
     */
    private void initializeMediaSettings(int videoDurationMillis) {
        // Any later call only logs a warning, so the first duration passed stays in effect.
        if (!_mediaMetrics.containsKey("mediaSettings")) {
            // The overlay id becomes the video name. The duration is rounded down to whole
            // seconds, e.g. 90500 ms gives 90.0.
            String videoName = (String) _overlayMetrics.getData("id");           
         // Required: Prepare the session
            final MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(videoDurationMillis / 1000.0), "Android Native Player", "Android Native Player Id");
            
            /**
             * milestones - comma-delimited list of milestone progress values for the current item.
             */
            mediaSettings.milestones = "25,50,75";
            
            /**
             *  segmentByMilestones - track "complete" based on the milestones the user has visited.
             */
            mediaSettings.segmentByMilestones = true;
            
            /**
             * completeCloseOffsetThreshold - how close the user has to be to the end for the video to be
             * considered as watched completely.
             */
            mediaSettings.completeCloseOffsetThreshold = 2;
            
            _mediaMetrics.put("videoName", videoName);
            // Storing "mediaSettings" is what lets stop, pause and resume report.
            _mediaMetrics.put("mediaSettings", mediaSettings);
        } else {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }
    
    /**
     * UNINITIALIZED holds only until the first trackVideoStart. No method sets it again.
     */
    public enum VideoPlayState {
        UNINITIALIZED, PLAYING, PAUSED, STOPPED
    }

}
