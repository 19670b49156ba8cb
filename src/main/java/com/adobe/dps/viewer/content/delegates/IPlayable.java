package com.adobe.dps.viewer.content.delegates;

import com.adobe.dps.viewer.content.IPlayableContent;

public interface IPlayable {

    /**
     * The states a playable moves between. Listeners receive the new value after each change.
     */
    static enum PlayState {
        RESET, PLAYING, PAUSED;
    }

    public interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent source, PlayState playState);
    }

    /**
     * Try to start playing the file the playable wraps
     * @return false if the playable wraps a playing object, true otherwise
     */
    public boolean play();

    /**
     * Pause playback.
     * @return true if the playable was playing and is now paused, false otherwise
     */
    public boolean pause();

    public void release();

    /**
     * Returns true when the playable moved back to RESET, and false if it was already there.
     */
    public boolean reset();

    public PlayState getPlayState();

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     *
     * @param volume a float value between 0 and 1 which is the volume scale division for the player.
     *          1 is max volume, 0 is muted.
     *
     * @return true if the volume was changed, false if the volume remained the same.
     */
    public boolean changeVolume(float volume);

    /**
     * @return a float value between 0 and 1 which is the volume scale division for the player.
     *          1 is max volume, 0 is muted.
     *
     */
    public float getVolume();

}
