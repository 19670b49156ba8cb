package com.adobe.dps.viewer.content;

import static com.adobe.dps.viewer.ViewerTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.content.overlays.BackgroundAudioService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: the audio overlay plays and pauses on taps, and plays on in the background through the
 * background audio service, whose notification, the media buttons and "becoming noisy" control it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();

    private ServiceController<BackgroundAudioService> _service = null;

    @Test
    public void playsPausesAndPlaysOnInTheBackgroundUnderTheNotificationAndMediaButtons() throws Exception {
        // What the device's decoder knows of the demo sound: five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Application app = RuntimeEnvironment.getApplication();

        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        reader.swipe(300, 420, 20, 420);
        while (shadowOf(app).getNextStartedService() != null) {
            // What was started before the sound is not this test's.
        }

        // Taps play and pause the sound.
        View audio = reader.view("Audio overlay");
        reader.tap(audio);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(shadowOf(player).getSourceUri().toString().endsWith("/media/sound.wav"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        reader.tap(audio);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        reader.tap(audio);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // It plays in the background: the service shows its notification, and the sound plays on
        // once the reader leaves the app.
        _service = runStartedServices(BackgroundAudioService.class, _service);
        Notification notification = shadowOf(_service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        View notificationView = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Fixed Layout", ((TextView) notificationView.findViewById(R.id.audio_notification_article_title)).getText().toString());
        reader.controller.pause().stop();
        reader.settle(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The notification's play/pause button pauses it.
        notificationView.findViewById(R.id.audio_notification_play_pause).performClick();
        _service = runStartedServices(BackgroundAudioService.class, _service);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        // The play media button plays it again (the system sends it to the app's receiver).
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaPlaybackManager.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(1, deliverBroadcast(mediaButton));
        _service = runStartedServices(BackgroundAudioService.class, _service);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Unplugged headphones ("becoming noisy") pause it.
        assertEquals(1, deliverBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        reader.settle(300);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        // The notification's close button ends the background audio and its service.
        notificationView.findViewById(R.id.audio_notification_close).performClick();
        _service = runStartedServices(BackgroundAudioService.class, _service);
        assertTrue(shadowOf(_service.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The system's part for a broadcast: each receiver the manifest declares for the intent is
     * made anew and gets it on the main thread, as the system delivers it.
     */
    private static int deliverBroadcast(Intent intent) throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
        return receivers.size();
    }
}
