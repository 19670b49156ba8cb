/*
 * Keeps a foreground notification with play/pause and close buttons for whichever AudioPlayable
 * the MediaPlaybackManager holds as its background audio. Button taps come back as service start
 * intents whose action names the command, which onStartCommand maps onto the playable's IPlayable
 * delegate. Each command first re-reads the background playable and stops the service if there is
 * none. The notification is posted under id 11, so each startForeground call replaces it.
 */
package com.adobe.dps.viewer.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.delegates.IPlayable;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    /**
     * Filled by the application graph at the start of onCreate; everything after injection depends
     * on them.
     */
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate () {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Layout and builder are created once per service instance; updatePlayable and
        // updatePlayState only change their text, icons and click intents.
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);

    	_builder = _overlayFactory.getBuilderForAudioNotification(this);

        if (Build.VERSION.SDK_INT >= 21) {
            // Android 5.0 Lollipop
            _builder.setSmallIcon(R.drawable.ic_action_play);
        } else {
            _builder.setSmallIcon(R.drawable.ic_media_play);
        }

    	_builder.setOngoing(true);
    	_builder.setContent(_remoteView);
        _builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        updatePlayable();
    }

    /**
     * Runs on create and on every start command, so the notification always reflects the manager's
     * current background playable.
     */
    private void updatePlayable() {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
        	DpsLog.d(DpsLogCategory.AUDIO, "Background audio playable is null. Will not display notification.");
            stopSelf();
            return;
        } else {
        	final String title = _playable.getDisplayTitle();
            _builder.setTicker(title);

            _remoteView.setTextViewText(R.id.audio_notification_article_title, title);
            _remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());

            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);

            // Both buttons use request code 0 with FLAG_UPDATE_CURRENT; their intents differ by
            // action, so one PendingIntent does not overwrite the other.
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent,PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_close, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(11, _builder.build());
        }
    }

    /**
     * Called only after updatePlayable has found a non-null playable. PAUSED shows a play icon and
     * PLAYING a pause icon; RESET ends the service instead of reposting.
     */
    private void updatePlayState() {
        int imageResourceId = 0;

        switch (_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                if (Build.VERSION.SDK_INT >= 21) {
                    // Android 5.0 Lollipop
                    imageResourceId = R.drawable.ic_action_play;
                } else {
                    imageResourceId = R.drawable.ic_media_play;
                }
                _remoteView.setImageViewResource(R.id.audio_notification_play_pause, imageResourceId);
                break;
            case PLAYING:
                if (Build.VERSION.SDK_INT >= 21) {
                    // Android 5.0 Lollipop
                    imageResourceId = R.drawable.ic_action_pause;
                } else {
                    imageResourceId = R.drawable.ic_media_pause;
                }
                _remoteView.setImageViewResource(R.id.audio_notification_play_pause, imageResourceId);
                break;
            case RESET:
            	stopSelf();
                return; // notification should die
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system can deliver a null intent; then no command runs and only
        // the notification is refreshed.
        String action = intent != null ? intent.getAction() : null;

        updatePlayable();

        if (_playable != null) {
            IPlayable playDelegate = _playable.getPlayDelegate();

            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                switch (playDelegate.getPlayState()) {
                    case PAUSED:
                        playDelegate.play();
                        break;
                    case PLAYING:
                        playDelegate.pause();
                        break;
                    case RESET:
                    	stopSelf();
                    	break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                // Clearing the manager's background playable keeps a later start from rebuilding
                // the notification for the stopped audio.
                playDelegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed; on restart
        // updatePlayable stops it again when no background playable remains.
        return START_STICKY;
    }
	
}
