package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.content.overlays.FullscreenVideoActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: the video overlay plays in its place, pauses and plays again from its controls, goes to the
 * fullscreen player and comes back playing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void playsInPlaceWithItsControlsThenFullscreenAndBack() throws Exception {
        // What the device's decoder knows of the demo clip: a five-second movie.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        reader.swipe(300, 420, 20, 420);

        // A tap plays the clip in its place.
        reader.tap(reader.view("Video overlay"));
        Reader.makeSurfacesAvailable(reader.activity);
        reader.settle(300);
        MediaPlayer inPlace = last(players);
        assertTrue(shadowOf(inPlace).getSourceUri().toString().endsWith("/media/clip.mp4"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(inPlace).getState());

        // Another tap shows the controls; play or pause pauses it and plays it again.
        reader.tap(reader.view("Video overlay"));
        reader.view("Play or pause").performClick();
        reader.settle(300);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(inPlace).getState());
        reader.view("Play or pause").performClick();
        reader.settle(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(inPlace).getState());

        // Full screen opens the fullscreen player, which plays the clip on.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        reader.view("Full screen").performClick();
        reader.settle(300);
        Intent fullscreenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreenIntent.getComponent().getClassName());
        reader.controller.pause();
        ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreenIntent).setup();
        reader.controller.stop();
        Reader.makeSurfacesAvailable(fullscreen.get());
        reader.settle(300);
        MediaPlayer fullscreenPlayer = last(players);
        assertTrue(fullscreenPlayer != inPlace);
        assertTrue(shadowOf(fullscreenPlayer).getSourceUri().toString().endsWith("/media/clip.mp4"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fullscreenPlayer).getState());

        // Back leaves fullscreen, and the clip plays on in its place.
        fullscreen.get().onBackPressed();
        assertTrue(fullscreen.get().isFinishing());
        fullscreen.pause();
        reader.controller.restart().start().resume();
        fullscreen.stop().destroy();
        reader.settle(500);
        Reader.makeSurfacesAvailable(reader.activity);
        reader.settle(300);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fullscreenPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last(players)).getState());
        assertTrue(shadowOf(last(players)).getSourceUri().toString().endsWith("/media/clip.mp4"));
    }

    private static MediaPlayer last(List<MediaPlayer> players) {
        return players.get(players.size() - 1);
    }
}
