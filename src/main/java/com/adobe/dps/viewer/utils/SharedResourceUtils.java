package com.adobe.dps.viewer.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

	private final SettingsService _settingsService;

	@Inject
	public SharedResourceUtils(SettingsService settingsService) {
		_settingsService = settingsService;
	}

	/**
	 * Convert a shared resource uri to a symbolic uri.
	 * 
	 * This is a bit of hack to convert a shared resource uri into a symbolic
	 * link uri. If dynamic content has shared resources, and one of the uris
	 * contains one of the shared resource 'symbolicLinkFrom' uri, convert it to
	 * a symbolic link uri instead.
	 * 
	 * @return the converted uri or the original uri if it couldn't be
	 *         converted.
	 */
	public Uri convertSharedResourceUri(
			DynamicContent dynamicContent,
			Map<String, SharedResource> sharedResources,
			Uri uri
	) {
		// Only file uris can point into a shared resource directory, so any other scheme is
		// returned unchanged.
		if (UriUtils.isFileUri(uri) == false) {
			return uri;
		}
		List<DynamicContentSharedResource> sharedResourceMappings = dynamicContent
				.getSharedResources();
		if (sharedResourceMappings == null
				|| sharedResourceMappings.isEmpty() || sharedResources == null
				|| sharedResources.isEmpty()) {
			return uri;
		}

		DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
				"convertSharedResourceUri uri=%s", uri);

		String uriString = uri.toString();
		// The first mapping whose directory prefixes the uri wins; later mappings are not tried.
		for (DynamicContentSharedResource mapping : sharedResourceMappings) {
			Uri from = Uri.fromFile(mapping.getSymbolicLinkFrom());
			String targetId = mapping.getSharedResource().getEntityId();

			// Find the to uri (target uri), so we know which dir was really
			// used for the download
			SharedResource target = sharedResources.get(targetId);
			// A mapping whose target is missing from the map is logged and skipped, so the uri can
			// still match a later mapping.
			if (target == null) {
				String msg = "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"";
				DpsLog.e(DpsLogCategory.SHARED_RESOURCE, msg, targetId,
						dynamicContent.getEntityId());
				continue;
			}

			Uri to = Uri.fromFile(target.getSymbolicLinkTo());

			// Compare and replace on the uri strings rather than on path
			// segments, so encoded segments are kept as they are
			if (uriString.startsWith(from.toString() + "/")) {
				Uri converted = Uri.parse(uriString.replace(from.toString(),
						to.toString()));
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
						"Converted shared resource uri to %s", converted);
				return converted;
			}
		}

		return uri;
	}

	/**
	 * @return The mime type of url or null if unknown
	 */
	public String getMimeType(String url) {
		String type = null;
		// Returns null when the extension is not known to the platform mime map.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * The link path is the app's external files directory plus the last path segment of the
	 * delivery url. Returns null if the delivery url cannot be built.
	 */
	public File createSymbolicLinkFrom(Resource resource) {
		String href;
		try {
			href = _settingsService.createDeliveryUrl(resource.href);
		} catch (IOException e) {
			return null;
		}
		Uri uri = Uri.parse(href);

		String id = uri.getLastPathSegment();

		File dir = MainApplication.getAppContext().getExternalFilesDir(null);
		File symbolicLinkFrom = new File(dir, id);

		return symbolicLinkFrom;
	}

	/**
	 * Check if manifest.json should be re-downloaded or not.
	 * 
	 * We need to re-download when:
	 * <ul>
	 * <li>Download is invalid
	 * <li>manifest.json is missing
	 * <li>one of the shared resources should try updating
	 * </ul>
	 * 
	 * TODO: there may also be other cases to re-download.
	 * 
	 * @param downloaded
	 *            the content to verify
	 * @return true if the content should be re-downloaded, false otherwise
	 */
	public boolean shouldUpdateManifestJson(DynamicContent downloaded) {
		boolean downloadIsValid = downloaded
				.isDownloaded(new DynamicContent.DownloadPart[] { DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS });
		ManifestJsonDescriptor manifestJson = downloaded.getManifestJson();
		// Only a valid download with a manifest gets the finer per-resource check; every other
		// case asks for a re-download.
		if (downloadIsValid && manifestJson != null) {
			return shouldTrySharedResourceUpdate(downloaded);
		}
		DpsLog.v(
				DpsLogCategory.SHARED_RESOURCE,
				"Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s",
				downloadIsValid, manifestJson == null, downloaded.getName());
		return true;
	}

	/**
	 * Check if the shared resources of the content should be updated.
	 * 
	 * @param content
	 *            the content to check
	 * @return true if the shared resources of the content should be updated,
	 *         false otherwise
	 */
	public boolean shouldTrySharedResourceUpdate(DynamicContent content) {
		// The manifest must not be null here, because it is dereferenced without a check. An empty
		// shared resource map gives false.
		ManifestJsonDescriptor mp = content.getManifestJson();
		for (DynamicContentSharedResource sr : mp.sharedResourcesMap.values()) {
			if (sr.getSharedResource().shouldTryAutoUpdate()) {
				return true;
			}
		}
		return false;
	}

	public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(
			Collection collection) {
		return getSharedResourcesInCollection(collection, true);
	}

	/**
	 * The public overload starts with checkNestedBanners true. At the top level every
	 * DynamicContent counts. In a directly nested Collection only DynamicBanner elements count,
	 * and that level does not recurse further, so nesting is followed one level deep.
	 */
	private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(
			Collection collection, boolean checkNestedBanners) {

		// A set, so a resource shared by several elements is reported once.
		final Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<>();

		for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
			for (CollectionElement element : chunk.getElementsClone()) {
				ContentElement contentElement = element.getContentElement();
				if (!checkNestedBanners
						&& contentElement instanceof DynamicBanner
						|| checkNestedBanners
						&& contentElement instanceof DynamicContent) {
					final DynamicContent dynamicContent = (DynamicContent) contentElement;
					final List<DynamicContentSharedResource> sharedResourceJoins = dynamicContent
							.getSharedResources();
					if (sharedResourceJoins != null) {
						for (DynamicContentSharedResource join : sharedResourceJoins) {
							sharedResources.add(join
									.getSharedResource());
						}
					}
				}
				if (checkNestedBanners && contentElement instanceof Collection) {
					for (UnversionedReference<SharedResource> sharedResource : getSharedResourcesInCollection(
							(Collection) contentElement, false)) {
						sharedResources.add(sharedResource);
					}
				}
			}
		}

		return sharedResources;
	}

	/**
	 * get list of installed shared resources and register all SRs for purge
	 * blocking
	 * 
	 * @param descriptor
	 *            the manifest.json of the associated content
	 * @param activeResource
	 *            Object the purge blockers are registered for while the
	 *            returned shared resources are in use.
	 * @param autoUpdate
	 *            true if auto update is on (allowed) for associated content or
	 *            collection. If autoupdate is on then the latest versions of
	 *            the shared resources are used.
	 * @param purgeManager
	 *            the current purge manager handling purging of shared resources
	 * @return list of shared resources or null if some shared resource is
	 *         considered to be invalid.
	 */
	public List<SharedResource> getInstalledSharedResources(
			ManifestJsonDescriptor descriptor,
			Object activeResource,
			boolean autoUpdate,
			PurgeManager purgeManager) {
		// Every resource added here has a purge blocker registered for activeResource. On any
		// failure all of them are released before null is returned, so the caller owns blockers
		// only when it gets a list back.
		final List<SharedResource> localSharedResources = new ArrayList<>();
		boolean resultValid = true;
		// A manifest with no shared resources yields an empty list, not null.
		if (descriptor != null) {
			for (DynamicContentSharedResource sharedResourceDescriptor : descriptor.sharedResourcesMap
					.values()) {
				final UnversionedReference<SharedResource> sharedResourceReference = sharedResourceDescriptor
						.getSharedResource();
				if (autoUpdate && sharedResourceReference.shouldTryAutoUpdate()) {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
							"Shared resource should try updating. Returning null list of shared resources.");
					resultValid = false;
				} else {
					/*
					 * ignore 'shouldAutoUpdate' here since the autoUpdate flag
					 * is used in the check above. If autoupdate is on, then it
					 * is assumed that the latest version should be used.
					 */
					SharedResource sharedResource = sharedResourceReference
							.getLatest();

					// The installed current version is used in place of the latest only when auto
					// update is off. With auto update on, the latest is required.
					if (!autoUpdate && !sharedResource.isInstalled()
							&& sharedResourceReference.getCurrent()
									.isInstalled()) {
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
								"Latest shared resource version is not installed. "
										+ "Using current version instead");
						sharedResource = sharedResourceReference.getCurrent();
					}
					/*
					 * register blocker, which prevents the resource from being
					 * purged while the active resource uses it
					 */
					purgeManager.registerPurgeBlocker(sharedResource,
							activeResource, false);
					localSharedResources.add(sharedResource);

					// The resource has already been registered and added, so the release loop
					// below also covers it.
					if (!sharedResource.isInstalled()) {
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
								"Shared resource is not installed. Returning null list of shared resources.");
						resultValid = false;
					}
				}
				if (!resultValid) {
					for (SharedResource resource : localSharedResources) {
						purgeManager.unregisterPurgeBlocker(resource,
								activeResource, false, false);
					}
					return null;
				}
			}
			return localSharedResources;
		}
		DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
				"Manifest json is null. Returning null list of shared resources.");
		return null;
	}

	/**
	 * 
	 * Checks if a content's set of shared resources are up to date with the
	 * given newly downloaded parameters
	 * 
	 * @return true if there is reason to believe the shared resources are up to
	 *         date, false if something has changed
	 */
	public boolean isUpToDate(DynamicContent current,
			List<SharedResource> currentSharedResources,
			DynamicContent latest, List<SharedResource> latestSharedResources) {
		if (current != latest) {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
					"Content is not up to date because current and latest version do not match.");
			return false;
		}
		// Both lists must be non-null. Two empty lists count as up to date.
		int latestSharedResourceCount = latestSharedResources.size();
		int currentSharedResourceCount = currentSharedResources.size();
		if (latestSharedResourceCount != currentSharedResourceCount) {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
					"Content is not up to date because the current shared resource size is %d and the latest size is %d.",
					latestSharedResourceCount, currentSharedResourceCount);
			return false;
		}
		for (SharedResource entity : currentSharedResources) {
			// Membership uses SharedResource.equals, so order in the lists does not matter.
			if (!latestSharedResources.contains(entity)) {
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
						"Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"",
						entity.getEntityId());
				return false;
			}
		}
		return true;
	}
}
