/*
 * Helper for pinning notifications, shared as one instance. It starts the notification service
 * with action intents and builds the NAVTO intents that notification taps deliver back to that
 * service. It also posts dismissable per-collection notices for finished or failed downloads, each
 * keyed by the hash of the collection's entity id, so the same key can later cancel them. Large
 * icons come only from thumbnails already in the Glide disk cache. isRecoverableException sorts
 * download errors by error code and HTTP status.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.glide.DpsDiskLruCacheWrapper;
import com.adobe.dps.viewer.glide.DpsOriginalKey;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.UiUtils;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinUtils {

	private final SettingsService _settingsService;
	private final BitmapFactory _bitmapFactory;

	@Inject
	public PinUtils(SettingsService settingsService,
					BitmapFactory bitmapFactory) {
		_settingsService = settingsService;
		_bitmapFactory = bitmapFactory;
	}

	/**
	 * Names the target package and class explicitly, so only that service receives the action. It
	 * uses the application context, so callers need no context of their own.
	 */
	public void sendServiceAction(String action, String packageName, String canonicalClassName) {
		DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", action);
		final Intent intent = new Intent(action);
		intent.setClassName(packageName, canonicalClassName);
		MainApplication.getAppContext().startService(intent);
	}

	/**
	 * Builds without a channel id; on API 26 and above the caller sets one, as
	 * PinNotificationService.onCreate does.
	 */
	public NotificationCompat.Builder createNotificationBuilder(Context context) {
		return new NotificationCompat.Builder(context);
	}

	public NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public Intent getNavToIntent(Collection collection) {
		// The collection name is joined in unchanged, so a collection named news yields the path
		// collection/news with the query openTo=browsePage.
		return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
	}

	/**
	 * Shows a notification about the download of that collection.
	 * The hash of the collection entity id is used as the notification id.
	 *
	 * @param collection the collection that was attempted to be downloaded
	 * @param bodyText message to display in the alert
	 * @param smallIconId icon for the notification's status bar
	 */
	private void showDownloadNotification(Collection collection, String bodyText, int smallIconId) {
		final Context context = MainApplication.getAppContext();
		NotificationCompat.Builder notificationBuilder;
		// From API 26 the builder names the channel that PinNotificationService.onCreate
		// registers, so these notices depend on that channel existing.
		if (Build.VERSION.SDK_INT <= 25) {
			notificationBuilder = new NotificationCompat.Builder(context);
		} else {
			notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_id");
		}

		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
		notificationBuilder.setSmallIcon(smallIconId);
		setNotificationLargeIcon(notificationBuilder, collection);
		notificationBuilder.setContentTitle((collection.getTitle() == null) ? "" : collection.getTitle());
		notificationBuilder.setContentText(bodyText);
		final Intent navToIntent = getNavToIntent(collection);
		navToIntent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
		// FLAG_ONE_SHOT lets the tap intent be sent only once, and it reaches
		// PinNotificationService as a NAVTO action.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, navToIntent, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setAutoCancel(true);
		// dismissSwipeableDownloadNotification cancels this same id, and a later notice for the
		// same collection replaces the earlier one.
		int id = collection.getEntityId().hashCode();
		getNotificationManager(context).notify(id, notificationBuilder.build());
	}

	public void showDownloadCompletedNotification(Collection collection) {
		showDownloadNotification(
				collection,
				MainApplication.getResourceString(R.string.pin_notification_download_complete),
				android.R.drawable.stat_sys_download_done);
	}

	public void showDownloadFailedNoInternetNotification(Collection collection) {
		showDownloadNotification(
				collection,
				MainApplication.getResourceString(R.string.pin_notification_no_internet),
				android.R.drawable.stat_sys_warning);
	}

	public void showDownloadFailedContentNotFoundNotification(Collection collection) {
		showDownloadNotification(
				collection,
				MainApplication.getResourceString(R.string.pin_notification_content_not_found),
				android.R.drawable.stat_sys_warning);
	}

	public void dismissSwipeableDownloadNotification(Collection collection) {
		final Context context = MainApplication.getAppContext();
		getNotificationManager(context).cancel(collection.getEntityId().hashCode());
	}

	private void setNotificationLargeIcon(NotificationCompat.Builder notificationBuilder, Collection collection) {
		final Context context = MainApplication.getAppContext();
		// 64 dp converted to pixels, used as the decode bound; at a density of 3 this is 192 px.
		final int sizePx = UiUtils.dpToPx(context.getResources().getDisplayMetrics(), 64f);
		File largeIconFile = null;

		// Tries the thumbnail hrefs in order and stops at the first one already in the Glide disk
		// cache. An href whose URL cannot be built is skipped, and no download is ever started.
		for (String href : collection.getDynamicThumbnailHref().getHrefsForAllSizes()) {
			String thumbnailUrl = null;

			try {
				thumbnailUrl = _settingsService.createDeliveryUrl(collection.getSelfHref(), href);
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
				continue;
			}

			GlideUrl glideUrl = new GlideUrl(thumbnailUrl);
			DpsOriginalKey key = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
			// The key pairs the URL's cache key with an empty signature; when the cache wrapper is
			// absent, nothing is found.
			largeIconFile = DpsDiskLruCacheWrapper.get() != null ? DpsDiskLruCacheWrapper.get().get(key) : null;

			if (largeIconFile != null) {
				DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", href);
				break;
			}
		}

		// Without a cached file, or when the bitmap fails to decode, the notice simply gets no
		// large icon.
		if (largeIconFile != null) {
			final Bitmap largeIcon = _bitmapFactory.decodeFileWithoutBitmapPool(largeIconFile, sizePx, sizePx);
			if (largeIcon != null) {
				DpsLog.d(DpsLogCategory.PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", largeIcon.getWidth(), largeIcon.getHeight(), collection.getName());
				notificationBuilder.setLargeIcon(largeIcon);
			} else {
				DpsLog.d(DpsLogCategory.PINNING, "Failed to decode bitmap for file %s", largeIconFile);
			}
		} else {
			DpsLog.d(DpsLogCategory.PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
		}
	}

	/**
	 * An error is recoverable when the network is unavailable, space ran out, the status is 401 or
	 * 403 for any code, or a BAD_RESPONSE carries a status of 500 or more. Example: BAD_RESPONSE
	 * with 503 gives true, and with 404 gives false.
	 */
	public boolean isRecoverableException(DistributionException e) {
		ViewerExceptionCode code = e.getErrorCode();
		int rcode = e.getResponseCode();

		return code == ViewerExceptionCode.NETWORK_UNAVAILABLE ||
				code == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD ||
				rcode == 401 ||
				rcode == 403 ||
				((code == ViewerExceptionCode.BAD_RESPONSE) && (rcode >= 500));
	}
}
