/*
 * Keeps a play state (RESET, PLAYING or PAUSED) and a volume for a playable item. It tells a
 * single listener about each real state change. Each mutator returns whether it changed anything.
 * It only records values and does not drive a player.
 */
package com.adobe.dps.viewer.content.delegates;

import com.adobe.dps.viewer.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {


    private final IPlayableContent _playable;
    private IPlayable.PlayState _state = IPlayable.PlayState.RESET;
    /**
     * There is only one listener: setting a new one replaces the old, and null stops
     * notifications.
     */
    private OnPlayStateChangedListener _listener;

    private float _volume = 1f;


    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        // Starts from RESET or PAUSED; it returns false if the item is already PLAYING.
        if(_state != IPlayable.PlayState.PLAYING) {
            _state = IPlayable.PlayState.PLAYING;
            if( _listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean pause() {
        // Only a PLAYING item can pause, so pausing from RESET returns false.
        if(_state == IPlayable.PlayState.PLAYING) {
            _state = IPlayable.PlayState.PAUSED;
            if( _listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        IPlayable.PlayState state = IPlayable.PlayState.PLAYING;
    }

    @Override
    public boolean reset() {
        // Resets from PLAYING or PAUSED.
        if(_state != IPlayable.PlayState.RESET) {
            _state = IPlayable.PlayState.RESET;
            if( _listener != null) {
                _listener.onPlayStateChange(_playable, _state);
            }
            return true;
        }
        return false;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // Both ends are accepted: 0 and 1 pass, while 1.01 throws.
        if(volume < 0 || volume > 1){
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        // Uses exact float equality: changeVolume(0.5f) twice returns true and then false.
        if(_volume != volume) {
            _volume = volume;
            return true;
        }
        return false;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
