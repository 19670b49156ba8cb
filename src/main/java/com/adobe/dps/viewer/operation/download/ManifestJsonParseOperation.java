/*
 * For one article or dynamic banner, links each shared resource named in its manifest to a
 * persisted SharedResource entity through a join. The manifest descriptor is taken from the
 * content if it is cached there, or read from manifest.json under the content root. Each resource
 * is first matched to an existing join by its symlink path. Resources that need no auto-update, or
 * that need one while offline, are skipped. Every other resource has its symlink descriptor
 * fetched over HTTP; a "latest" link triggers a second request for header metadata, the
 * SharedResource is persisted, and a join is created under a lock chosen by content type.
 * sharedResourcesMap collects resource-to-join entries, and purge blockers are refreshed at the
 * end; any non-success response throws and ends the run.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.ArticleSharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.model.vo.SharedResourceDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * <code>ManifestJsonParseOperation</code> retrieves all the shared resource symlink targets in a manifest.json file
 */
@SuppressWarnings("rawtypes")
public class ManifestJsonParseOperation extends Operation<OperationProgress> {

	/**
	 * These fields are filled by the injection adapter after construction, so doWork depends on
	 * members injection having run first.
	 */
	@Inject PurgeManager                         _purgeManager;
	@Inject EntityFactory                        _entityFactory;
	@Inject SettingsService                      _settingsService;
	@Inject SharedResourceUtils                  _sharedResourceUtils;
	@Inject NetworkUtils                         _networkUtils;
	@Inject EntitlementHelper                    _entitlementHelper;
	private final FileUtils                      _fileUtils;
	private final StreamFactory                  _streamFactory;
	private final ManifestJsonReader             _manifestJsonReader;
	private final DynamicContent				 _dynamicContent;
	private final CollectionElement				 _collectionElement;
	
	/**
	 * collectionElement supplies the collection sent with each entitlement request. Any resource
	 * that reaches the join step throws IllegalArgumentException unless dynamicContent is an
	 * Article or a DynamicBanner.
	 */
	public ManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader){
		super(false);
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}
	
	@Override
	public void doWork() throws Throwable {
		// The same root path locates manifest.json and appears in both log lines.
		String contentRootPath = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), contentRootPath);
		
		ManifestJsonDescriptor manifestJson;
		// The file on disk is read only when no descriptor is cached on the content; such a
		// descriptor is stored back on the content after the loop.
		if (_dynamicContent.getManifestJson() == null) {
			File manifestJsonFile = _fileUtils.createFile(contentRootPath + File.separatorChar + "manifest.json");
			InputStream stream = _streamFactory.createFileInputStream(manifestJsonFile);
			manifestJson = _manifestJsonReader.readManifestJson(stream);
		}
		else {
			manifestJson = _dynamicContent.getManifestJson();
		}

		// Network state is sampled once, so a connection lost or gained during the loop is not
		// seen by later resources.
		boolean isOnline = _networkUtils.isOnline();
		// The joins are loaded once and serve two purposes: the symlink lookup below and the
		// duplicate check inside the lock.
		List<DynamicContentSharedResource> jointSharedResources = _dynamicContent.getSharedResources();

		for (Resource resource : manifestJson.sharedResources) {
			// Look up an existing join for this resource by its symlink
			if (!manifestJson.sharedResourcesMap.containsKey(resource)) {
				File symlink = _sharedResourceUtils.createSymbolicLinkFrom(resource);
				// Joins are compared by their symlink-from file, and the first match wins because
				// of the break.
				for (DynamicContentSharedResource jointSharedResource : jointSharedResources) {
					if (symlink.equals(jointSharedResource.getSymbolicLinkFrom())) {
						manifestJson.sharedResourcesMap.put(resource, jointSharedResource);
						break;
					}
				}
			}
			
			// now check our lookup joint table
			UnversionedReference unversionedSharedResource = null;
			// A resource with no join leaves the reference null, which skips both checks below, so
			// it is always fetched, even when offline.
			if (manifestJson.sharedResourcesMap.containsKey(resource)) {
				unversionedSharedResource = manifestJson.sharedResourcesMap.get(resource).getSharedResource();
			}

			// For a joined resource: if no auto-update is needed it is skipped; if an update is
			// needed but the device is offline the cached version stays; only an update that is
			// needed while online falls through to the fetch.
			if (unversionedSharedResource != null) {
				if (!unversionedSharedResource.shouldTryAutoUpdate()){
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", unversionedSharedResource.getEntityId());
					continue;
				}
				else if (!isOnline) {
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", unversionedSharedResource.getEntityId());
					continue;
				} 
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", unversionedSharedResource.getEntityId());
			}
			
			// At this point we are probably going to update the shared resource
		
			// We have a symlink target reference and might need to update the shared resource pointed to by the symlink
			String resourceUrl = _settingsService.createDeliveryUrl(resource.href);
			// The resource href becomes a delivery URL, and the request carries the content and
			// its collection for entitlement.
			EntitlementHelper.TokenResponse sharedResourceBody = _entitlementHelper.performBasicHttpRequest(resourceUrl, _dynamicContent, _collectionElement.getCollection());
			ResponseBody responseBody = sharedResourceBody.response.body();
			// The outer finally closes the body whether parsing succeeds or throws.
			try	{
				if (sharedResourceBody.response.isSuccessful())	{
					SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();
					
					// parse the symlink descriptor...
					ObjectMapper mapper = new ObjectMapper();
					InputStream json = responseBody.byteStream();
					JsonNode rootNode = mapper.readTree(json);
					String href = rootNode.get("href").asText();
					JsonNode jsonNode = rootNode.get("latest");
					// latest is optional; when the node is absent it stays null instead of
					// throwing.
					String latest = (jsonNode == null) ? null : jsonNode.asText();
					
					// Without latest, href serves as both selfHref and entityId, and lastModified
					// is the literal "unknown". No links map is built, so the latestVersion href
					// is never set later for this descriptor.
					if (latest == null) {
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", href);
						String fallback=href;
						sharedResourceDescriptor.selfHref = fallback;
						sharedResourceDescriptor.entityId = fallback;
						sharedResourceDescriptor.lastModified = "unknown";
					}
					else {
						// Resolve the latest version the symlink points to
						sharedResourceDescriptor.entityId = latest;
						sharedResourceDescriptor.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor linkDescriptor = new LinkDescriptor();
						linkDescriptor.href = latest;
						linkDescriptor.name = "latest";
						sharedResourceDescriptor.links.put("latestVersion", linkDescriptor);
						
						// The second request exists only to read headers for the latest version;
						// its body is never parsed.
						EntitlementHelper.TokenResponse body2 = _entitlementHelper.performBasicHttpRequest(_settingsService.createDeliveryUrl(latest), _dynamicContent, _collectionElement.getCollection());
						ResponseBody responseBody2 = body2.response.body();
						try {
							if (body2.response.isSuccessful()) {
								// while we're at it we will also store the last modified value...
								sharedResourceDescriptor.lastModified = body2.response.header("Last-Modified", null);
								String link = body2.response.header("Link", null);
								int endIndex =link.lastIndexOf("manifest.json");
								// selfHref keeps the Link header from index 1 up to the last
								// "manifest.json". For example, "Xa/b/manifest.json" gives "a/b/".
								sharedResourceDescriptor.selfHref = link.substring(1,endIndex);
								DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
										sharedResourceDescriptor.lastModified, href, latest, link, sharedResourceDescriptor.selfHref);
							}
							else {
								// A failed latest request aborts the whole run; the inner finally
								// closes body2 before the outer one closes the first body.
								throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, body2.requestUrl,  body2.response.code());
							}
						} finally {
							if (responseBody2 != null) {
								responseBody2.close();
							}
						}
					}
					
					// The publication id is set before the lookup so the descriptor is complete
					// when the entity is fetched or created.
					sharedResourceDescriptor.publicationId = _dynamicContent.getPublication().getEntityId();
					SharedResource latestSharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);		
					
					String existingLastModified = latestSharedResource.getLastModified();
					// The stored value is written only when it differs. A stored null is always
					// replaced, and a null header also replaces a stored value, since equals(null)
					// is false.
					if (existingLastModified == null || !existingLastModified.equals(sharedResourceDescriptor.lastModified)) {
						latestSharedResource.setLastModified(sharedResourceDescriptor.lastModified);
					}
					
					// A latest-version href is set only when none is stored yet and the descriptor
					// carries one.
					if (latestSharedResource.getLatestVersionHref() == null && sharedResourceDescriptor.links != null && sharedResourceDescriptor.links.containsKey("latestVersion")) {
						latestSharedResource.setLatestVersionHref(sharedResourceDescriptor.links.get("latestVersion").href);
					}
					
					latestSharedResource.persist();

					// Only a reference that already existed is repointed here, with auto-update
					// turned off; a missing reference is created inside the lock below.
					if (unversionedSharedResource != null) {
						unversionedSharedResource.setLatest(latestSharedResource);
						unversionedSharedResource.setTryAutoUpdate(false);
						unversionedSharedResource.persist();
					}
					
					// the database lock depends on the content type
					
				    Object lock;
				    // The lock is chosen by content type. Any other type throws here, after the
				    // SharedResource has already been persisted.
				    if (_dynamicContent instanceof Article)
				    {
				      lock = ArticleSharedResource.DATABASE_LOCK;
				    }
				    else if (_dynamicContent instanceof DynamicBanner)
				    {
				      lock = DynamicBannerSharedResource.DATABASE_LOCK;
				    }
				    else
				    {
				      throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
				    }

				    // Holding the type's lock makes the check-and-create below atomic with respect
				    // to other code that synchronizes on the same object.
				    synchronized (lock) {
				    	// we need to check if there was another shared resource created inside a synchronized path ...
				    	for (DynamicContentSharedResource sharedResource1 : jointSharedResources) {
				    		// This check matches by entity id rather than by symlink, and it has
				    		// no break, so the last matching join overwrites any earlier one.
				    		if (latestSharedResource.getEntityId().equals(sharedResource1.getSharedResource().getEntityId())) {
				    			// we now have a completed join for this submanifest
				    			manifestJson.sharedResourcesMap.put(resource, sharedResource1);								
				    		}
				    	}
				    	
						// A new join is created only when neither lookup found one for this
						// resource.
						if (!manifestJson.sharedResourcesMap.containsKey(resource)) {
							// now lets link in the shared resource...

							if (unversionedSharedResource == null) {
								// no unversioned reference exists yet for this shared resource
								unversionedSharedResource = _entityFactory.getOrCreateUnversionedReference(latestSharedResource.getEntityId(),latestSharedResource); 
								unversionedSharedResource.setLatest(latestSharedResource);
							}

							DynamicContentSharedResource sharedResource;

							// The join class follows the same content-type dispatch used to pick
							// the lock.
							if (_dynamicContent instanceof Article){
								sharedResource = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource, unversionedSharedResource);
							}
							else if (_dynamicContent instanceof DynamicBanner)	{
								sharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource, unversionedSharedResource);
							}
							else {
								throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
							}

							sharedResource.persist();
							// The new join is recorded in the map, so the stored manifest ties
							// this resource to its join.
							manifestJson.sharedResourcesMap.put(resource, sharedResource);
						}
				    }
				}
				else
				{
				  // A failed symlink-descriptor request throws with the request URL and status
				  // code, ending the loop.
				  throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, sharedResourceBody.requestUrl, sharedResourceBody.response.code());
				}
			}
			finally
			{
			  if (responseBody != null) {
			    responseBody.close();	// ensure all resources are fully closed (the inpustream etc)
			  }
			}
		}
		
		// A cached descriptor was changed in place, so it is stored only when it came from disk.
		if (_dynamicContent.getManifestJson()== null) {
			_dynamicContent.setManifestJson(manifestJson);
		}
		
		// Update shared resource purge blockers for any content pointed to by _dynamicContent
		_purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);
		
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), contentRootPath);
	}

	@Override
	public String getThreadDescription() {
		// The content id names this operation's thread.
		return _dynamicContent.getId();
	}

}
