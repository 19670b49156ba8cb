/*
 * Keeps one ongoing foreground notification, id 111, in step with the collection at the top of the
 * PinManager's pin stack. The static update methods send an action intent back to this service.
 * onStartCommand routes display updates to updateOperation, which redraws the title, tap target,
 * queued titles and progress, and routes progress updates to updateProgress. Fields cache what was
 * last shown, so the notification is reposted only when something differs. The service stops
 * itself once the top entry is missing or its operation has completed, been cancelled or failed. A
 * tap delivers a NAVTO action here, which opens the collection.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import javax.inject.Inject;

public class PinNotificationService extends Service {

	@Inject
	PinManager _pinManager;

	@Inject
	static PinUtils _pinUtils;

	/**
	 * Read once when the class loads, so MainApplication's context must already exist. PinUtils
	 * also uses these two values to aim intents at this service.
	 */
	static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
	static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();
	/**
	 * User-visible name of the channel that onCreate registers on API 26 and above.
	 */
	public static final CharSequence NOTIFICATION_CHANNEL_NAME = "FCM Notifications Channel";
	private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);

	/**
	 * Reused for every repost of notification 111; it is created in onCreate, before any
	 * onStartCommand can reach the update methods.
	 */
	private NotificationCompat.Builder _notificationBuilder = null;
	/**
	 * Hold the title and tap intent that the notification last showed; null forces the first
	 * updateOperation to set both.
	 */
	private String _title = null;
	private Intent _navToIntent = null;

	/**
	 * Last progress shown. -1 in both fields marks the indeterminate bar, and
	 * updateProgress(operation) compares new values against these.
	 */
	private long _maxProgress = 0L;
	private long _currentProgress = 0L;
	/**
	 * Titles of the pending stack, bottom to top, as last drawn; null until the first draw, so
	 * that first draw always happens.
	 */
	private List<String> _pendingCollections = null;

	/**
	 * Injection happens in the constructor, so _pinManager is set before onCreate or
	 * onStartCommand use it.
	 */
	public PinNotificationService() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", hashCode());

		// The builder must exist before updateOperation, which fills in the title, style and
		// progress.
		_notificationBuilder = _pinUtils.createNotificationBuilder(this);

		_notificationBuilder.setOngoing(true);
		_notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		_notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
		_notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		_notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		_notificationBuilder.setTicker("");
		_notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);

		// Fills the builder before startForeground posts it, so the first notification already
		// reflects the top collection.
		updateOperation();

		// API 25 and lower have no notification channels. From API 26 a notification must name a
		// channel, so one is registered before the builder is built; it is silent because its
		// sound is null.
		if (Build.VERSION.SDK_INT <= 25) {
			// Id 111 is the same id the update methods pass to notify, so their reposts replace
			// this foreground notification.
			startForeground(111, _notificationBuilder.build());
		} else {
			String channelId = "notification_channel_id";

			_notificationBuilder.setChannelId(channelId);

			NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("");
			channel.setSound(null, null);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);

			startForeground(111, _notificationBuilder.build());
		}
	}

	/**
	 * Update the display and progress of the persistent pin notification.
	 */
	public static void updateNotificationDisplay() {
		// startService delivers the action to the running service, creating it first if needed, so
		// the redraw happens inside onStartCommand.
		_pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
	}

	/**
	 * Update the progress of the persistent pin notification.
	 */
	public static void updateNotificationProgress() {
		// Leads to updateProgress(), which redraws only the progress bar.
		_pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
	}

	/**
	 * Update the display of the notification.
	 */
	private void updateOperation() {
		// The top of the pin stack is read afresh on each call; no reference to it is kept between
		// calls.
		PinManager.CollectionToPin topEle = _pinManager.getTopPinCollection();

		final PinCollectionOperationList operation = topEle == null ? null : topEle.getOperation();

		// With nothing to show, the cached title is cleared and the service stops, which takes its
		// foreground notification with it.
		if (topEle == null || operation == null) {
			_title = null;
			stopSelf();
			DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
		} else {
			OperationState state = operation.getState();
			switch (state) {
				case COMPLETED:
				case CANCELLED:
				case FAILED: {
					DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
					stopSelf();
					break;
				}
				default: {
					boolean notificationChanged = false;

					// A null title becomes an empty string, so the equals check and the displayed
					// title never see null.
					final String newTitle = (topEle.collection.getTitle() == null) ? "" : topEle.collection.getTitle();

					// The content intent is rebuilt when the title or the navigation target
					// changes, so two collections with equal titles each get their own intent.
					final Intent navToIntent = _pinUtils.getNavToIntent(topEle.collection);
					// Aims the intent at this service, so a tap arrives in onStartCommand as a
					// NAVTO action rather than opening an activity directly.
					navToIntent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
					if (!newTitle.equals(_title) || _navToIntent == null || !navToIntent.filterEquals(_navToIntent)) {
						_navToIntent = navToIntent;
						PendingIntent pendingIntent = PendingIntent.getService(this, 0, navToIntent, 0);
						_notificationBuilder.setContentIntent(pendingIntent);
						_title = newTitle;
						_notificationBuilder.setContentTitle(_title);
						notificationChanged = true;
					}

					// Works on a copy of the pending stack, iterated from bottom to top.
					final Stack<PinManager.CollectionToPin> pendingCollections = _pinManager.getPendingCollectionsClone();
					boolean pendingCollectionsChanged = false;

					// The list counts as changed when nothing was drawn yet, when the size
					// differs, or when any title at the same index differs; Objects.equals lets
					// null titles compare equal.
					if (_pendingCollections == null || (pendingCollections.size() != _pendingCollections.size())) {
						pendingCollectionsChanged = true;
					} else {
						for (int i = 0; i < pendingCollections.size(); i++) {
							if (!Objects.equals(_pendingCollections.get(i), pendingCollections.get(i).collection.getTitle())) {
								pendingCollectionsChanged = true;
							}
						}
					}

					if (pendingCollectionsChanged) {
						// Stores raw titles, nulls included, which matches the Objects.equals
						// comparison above.
						_pendingCollections = new ArrayList<>();
						for (PinManager.CollectionToPin p : pendingCollections) {
							_pendingCollections.add(p.collection.getTitle());
						}

						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						// Lists entries below the top, nearest first, with start = max(0, n - 5).
						// With 7 entries, start is 2, so lines show indices 5 to 2 and then "...".
						// With 6 entries, start is 1, so indices 4 to 1 appear and index 0 takes
						// the place of "...". The top entry at n - 1 is never listed.
						int cap = 4;
						if (_pendingCollections.size() > 1) {
							inboxStyle.setSummaryText(NOTIFICATION_SUBTEXT);
							int start = Math.max(0, _pendingCollections.size() - 1 - cap);

							for (int i = _pendingCollections.size() - 2; i >= start; i--) {
								inboxStyle.addLine(_pendingCollections.get(i));
							}

							if (start == 1) {
								inboxStyle.addLine(_pendingCollections.get(0));
							} else if (start > 1) {
								inboxStyle.addLine("...");
							}
						}

						_notificationBuilder.setStyle(inboxStyle);
						// A single pending entry shows no count, and setNumber(0) clears any count
						// left from an earlier draw.
						if (_pendingCollections.size() > 1) {
							_notificationBuilder.setNumber(_pendingCollections.size());
						} else {
							_notificationBuilder.setNumber(0);
						}
						notificationChanged = true;
					}

					// updateProgress is evaluated first so it always runs and refreshes the cached
					// progress, even when the display already changed.
					notificationChanged = updateProgress(operation) || notificationChanged;

					if (notificationChanged) {
						// Cancels the swipeable notification posted for this collection, keyed by
						// its entity id hash, so it does not sit beside the ongoing one.
						_pinUtils.dismissSwipeableDownloadNotification(topEle.collection);

						_pinUtils.getNotificationManager(this).notify(111, _notificationBuilder.build());

						DpsLog.d(DpsLogCategory.PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", newTitle, state);
					}
					break;
				}
			}
		}
	}

	/**
	 * Update the progress of the current entry in the notification.
	 */
	private void updateProgress() {
		// Lighter path for progress ticks. It applies the same stop rules as updateOperation but
		// never touches the title, tap target or pending list.
		final PinManager.CollectionToPin collection = _pinManager.getTopPinCollection();
		final PinCollectionOperationList operation = collection == null ? null : collection.getOperation();

		if (collection == null || operation == null) {
			DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
			stopSelf();
		} else {
			switch (operation.getState()) {
				case COMPLETED:
				case CANCELLED:
				case FAILED: {
					DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
					stopSelf();
					break;
				}
				default: {
					// Just update the notification if the progress has changed since the last update
					if (updateProgress(operation)) {
						_pinUtils.getNotificationManager(this).notify(111, _notificationBuilder.build());
					}
				}
			}
		}
	}

	/**
	 * Update the progress of the notification.
	 *
	 * @param operation the operation to retrieve the progress of.
	 * @return whether the progress has changed since the last time it was updated.
	 */
	private boolean updateProgress(PinCollectionOperationList operation) {
		// Example: after the indeterminate state (-1/-1), progress 30 of 100 differs, so the
		// caches become 100 and 30, the bar is set and true is returned. A repeated 30 of 100 then
		// returns false.
		boolean progressChanged = false;

		OperationProgress progress = operation.getProgress();

		// Null progress shows an indeterminate bar, except for a failed operation, which leaves
		// the bar as it was. The -1 sentinel makes the switch happen only once.
		if (progress == null) {
			if (operation.getState() != OperationState.FAILED) {
				if (_maxProgress != -1L || _currentProgress != -1L) {
					_maxProgress = _currentProgress = -1L;
					_notificationBuilder.setProgress(0, 0, true);
					DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
					progressChanged = true;
				}
			}
		} else {
			final long maxProgress = progress.getMaxProgress();
			final long currentProgress = progress.getCurrentProgress();

			if (maxProgress != _maxProgress || currentProgress != _currentProgress) {
				_maxProgress = maxProgress;
				_currentProgress = currentProgress;
				_notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
				DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
				progressChanged = true;
			}
		}

		return progressChanged;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A started-only service: callers reach it through intents, never by binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", hashCode(), action);

		if ("dps.action.UPDATE_PIN_DISPLAY".equals(action)) {
			updateOperation();
		} else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action)) {
			updateProgress();
		} else if ("dps.action.NAVTO".equals(action)) {
			final Uri uri = intent.getData();
			DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", uri);
			Activity currentActivity = MainApplication.getCurrentActivity();
			// An open CollectionActivity navigates in place. Otherwise a fresh CollectionActivity
			// is started with the same NAVTO action and URI.
			if (currentActivity instanceof CollectionActivity) {
				DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
				((CollectionActivity) currentActivity).navigateTo(uri);
			} else {
				DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
				final Intent navToIntent = new Intent(this, CollectionActivity.class);
				navToIntent.setAction("dps.action.NAVTO");
				navToIntent.setData(uri);
				// NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
				// first drops the task's existing activities.
				navToIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(navToIntent);
			}
		} else {
			// Unknown actions are only logged, and the service keeps running.
			DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);
		}

		// With START_NOT_STICKY, a killed process does not bring the service back until a new
		// intent is sent to it.
		return START_NOT_STICKY;
	}
}
