/*
 * Helpers for turning link strings into Android URIs, classifying them by scheme, and opening
 * them. resolveUri and combinePathParts join relative links onto a base. fileFromUri and
 * getContentUriFromFileUri convert file URIs into files or FileProvider content URIs. handleUri
 * uses getMimeType to choose between the in-app browser activity and an external intent. That
 * external path reads the two static fields, so UriUtils' static injection must have run first.
 * The two report methods send download-started and download-completed log events for articles and
 * dynamic banners.
 */
package com.adobe.dps.viewer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.adobe.dps.viewer.InAppBrowserActivity;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("WeakerAccess")
public class UriUtils {
	/**
	 * Static, so handleUri can reach it without an instance; it stays null until static injection
	 * runs.
	 */
	@Inject static ExternalIntentHandler _externalIntentHandler;
	@Inject static SharedResourceUtils _sharedResourceUtils;

	@Inject
	public UriUtils() {
	}

	public static Uri stringToAndroidUri(String uriString) {
		return Uri.parse(uriString);
	}

	public static Uri resolveUri(Uri baseUri, String relativeUriString) {
		Uri uri = stringToAndroidUri(relativeUriString);

		if (!uri.isAbsolute()) {
			Uri.Builder builder = baseUri.buildUpon();
			builder.appendEncodedPath(uri.getEncodedPath());
			String uriFragment = uri.getEncodedFragment();

			// File URIs take the raw relative string, unless it is a PDF with a page-number fragment.
			if (baseUri.getScheme().equalsIgnoreCase("file") && (uriFragment == null || !relativeUriString.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
				return Uri.withAppendedPath(baseUri, relativeUriString);
			} else if (uriFragment != null) {
				builder.encodedFragment(uriFragment);
			}

			String uriQuery = uri.getEncodedQuery();
			// Setting the relative query on the builder replaces any query that came with the
			// base.
			if (uriQuery != null) {
				builder.encodedQuery(uriQuery);
			}

			uri = builder.build();
		}

		return uri;
	}

	public static File fileFromUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("URI must not be null.");
		}
		if (uri.isRelative() || !isFileUri(uri)) {
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}

		return new File(uri.getPath());
	}

	public Uri getContentUriFromFileUri(Uri fileUri) {
		Context context = MainApplication.getAppContext();
		// The authority is the package name plus ".provider" and must match a FileProvider
		// declared by the app. FileProvider throws IllegalArgumentException if the file lies
		// outside that provider's configured paths.
		Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", fileFromUri(fileUri));
		DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", fileUri, contentUri);
		return contentUri;
	}

	public static boolean isFileUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isHttpUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		// Read as (file and exists) or (not file and (not http or online)). A missing file gives
		// false. A mailto: URI gives true whatever the network state. An https URI gives true only
		// when networkUtils reports being online.
		return isFileUri(uri) && fileFromUri(uri).exists() || !isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline());
	}

	public static String combinePathParts(String left, String right) {
		// Exactly one side carries the slash at the join, so plain concatenation is enough.
		// Example: "a/" + "b" gives "a/b".
		if ((left.endsWith("/") && !right.startsWith("/")) || (!left.endsWith("/") && right.startsWith("/"))) {
			return left + right;
		} else if (left.endsWith("/") && right.startsWith("/")) {
			// Both sides have the slash, so one is dropped. Example: "a/" + "/b" gives "a/b".
			return left + right.substring(1);
		} else {
			// Neither side has the slash. Example: "a" + "b" gives "a/b". An empty left gives
			// "/b".
			return left + "/" + right;
		}
	}

	public static String getMimeType(Uri uri) {
		String fileExtension;
		// File URIs take the extension from the last path segment. Other URIs go through
		// MimeTypeMap's URL parsing instead.
		if (isFileUri(uri)) {
			fileExtension = FilenameUtils.getExtension(uri.getLastPathSegment());
		} else {
			fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}

		String mimeType = null;
		if (fileExtension != null) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
		}

		// Null when there is no extension or the platform has no mapping for it.
		return mimeType;
	}

	public static void handleUri(ContentElement contentElement, Map<String, SharedResource> sharedResources, Uri uri, boolean openInApp) {
		String mimeType = UriUtils.getMimeType(uri);
		DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, openInApp, mimeType);

		// An unknown MIME type counts as web content, so openInApp sends extension-less links to
		// the in-app browser.
		if (openInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
			DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
			Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null) {
				Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());

				if (contentElement instanceof Article) {
					intent.putExtra("articleId", contentElement.getId());
				} else if (contentElement instanceof DynamicBanner) {
					intent.putExtra("dynamicBannerId", contentElement.getId());
				}

				if (sharedResources != null && !sharedResources.isEmpty()) {
					// Only the ids of the shared resources are passed, copied out of the map
					// values in iteration order.
					SharedResource[] sharedResourceArray = new SharedResource[sharedResources.size()];
					sharedResources.values().toArray(sharedResourceArray);
					String[] sharedResourceIds = new String[sharedResourceArray.length];
					for (int i=0; i<sharedResourceIds.length; i++) {
						sharedResourceIds[i] = sharedResourceArray[i].getId();
					}
					intent.putExtra("sharedResourceIds", sharedResourceIds);
				}

				// REORDER_TO_FRONT brings an already running InAppBrowserActivity forward instead
				// of stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(intent);
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		} else {
			DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");

			if (contentElement instanceof DynamicContent) {
				// Only DynamicContent elements get their URI rewritten through the shared
				// resources before the external handler sees it.
				uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) contentElement, sharedResources, uri);
			}

			_externalIntentHandler.handleUri(uri);
		}
	}

	/**
	 * Sends an event only when articleDynamicBanner is an Article or a DynamicBanner; any other
	 * type sends nothing. elementType only feeds the message text. Any exception, including one
	 * from a null loggingService, is printed and swallowed.
	 */
	public void finishStartedReport(String elementType, String contentId, LoggingService loggingService, DynamicContent articleDynamicBanner) {
		try {
			String message = "Started download and parse for " + elementType + ": " + contentId;

			if (articleDynamicBanner instanceof Article) {
				LoggingServiceParameterBuilder logBuilder = loggingService.createLogBuilder();
				logBuilder.setEntityId(contentId);
				logBuilder.setClientEvent(LoggingService.ClientEvent.ArticleDownloadStarted);
				logBuilder.setMessage(message);
				logBuilder.send();
			} else if (articleDynamicBanner instanceof DynamicBanner) {
				LoggingServiceParameterBuilder logBuilder = loggingService.createLogBuilder();
				logBuilder.setEntityId(contentId);
				logBuilder.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadStarted);
				logBuilder.setMessage(message);
				logBuilder.send();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same structure as finishStartedReport but with the completed events; failures are likewise
	 * printed and swallowed.
	 */
	public void finishSuccessReport(String elementType, String contentId, LoggingService loggingService, DynamicContent articleDynamicBanner) {
		try {
			String message = "Completed download and parse for " + elementType + ": " + contentId;

			if (articleDynamicBanner instanceof Article) {
				LoggingServiceParameterBuilder logBuilder = loggingService.createLogBuilder();
				logBuilder.setEntityId(contentId);
				logBuilder.setClientEvent(LoggingService.ClientEvent.ArticleDownloadCompleted);
				logBuilder.setMessage(message);
				logBuilder.send();
			} else if (articleDynamicBanner instanceof DynamicBanner) {
				LoggingServiceParameterBuilder logBuilder = loggingService.createLogBuilder();
				logBuilder.setEntityId(contentId);
				logBuilder.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadCompleted);
				logBuilder.setMessage(message);
				logBuilder.send();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
