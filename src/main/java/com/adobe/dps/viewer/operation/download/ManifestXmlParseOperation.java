/*
 * Parses the downloaded manifest.xml of one piece of dynamic content and stores the resulting
 * descriptor on it. If the content is not yet installed, it first finds other stored versions of
 * the same content and copies over resource files that match by MD5. While each other version is
 * read, purging of it is blocked. Content that already holds a manifest is left untouched, so
 * running the operation again does nothing. The purge manager arrives by injection and every other
 * collaborator through the constructor.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import static com.adobe.dps.viewer.debug.log.DpsLog.getName;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.CONTENT_PROCESSING;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.PERFORMANCE;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {
	private final DynamicContent _dynamicContent;
	private final FileUtils _fileUtils;
	private final DatabaseUtils _databaseUtils;
	private final StreamFactory _streamFactory;
	private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

	//Injected Dependencies
	@Inject PurgeManager _purgeManager;

	public ManifestXmlParseOperation(final DynamicContent dynamicContent,
			final FileUtils fileUtils, final DatabaseUtils databaseUtils,
			final StreamFactory streamFactory,
			final DynamicContentManifestXmlReader dynamicContentManifestXmlReader) {
		super( true );
		_isCancelable = true;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;
		_streamFactory = streamFactory;
		_dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.i( PERFORMANCE, "Manifest Parse:%s", getName(_dynamicContent) );
		// An existing manifest ends the work at once, which makes repeat runs no-ops.
		if( _dynamicContent.getManifest() != null ) {
			return;
		}
		final String path = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d( CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), path );

		// Uses the same root and file name that ManifestXmlDownloadOperation writes to.
		final File manifestFile = _fileUtils.createFile(path + File.separatorChar + "manifest.xml" );
		final InputStream manifestFileInputStream = _streamFactory.createFileInputStream( manifestFile );
		final DynamicContentManifestDescriptor descriptor =
			_dynamicContentManifestXmlReader.readManifestXml( manifestFileInputStream );
		// Resources are copied from older versions only when this content is not installed yet;
		// installed content skips straight to storing the descriptor.
		if( !_dynamicContent.isInstalled() ) {

			final Collection<Resource> value = descriptor.resources.values();
			// Other versions are looked up through DatabaseUtils. An empty list only produces a
			// debug line, and the parse continues.
			final List<DynamicContent> dynamicContent = _databaseUtils.getOtherVersionDynamicContent( _dynamicContent );
			if( dynamicContent.isEmpty() ) {
				DpsLog.d( CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId() );
			}
			else {
				DpsLog.d( CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s", dynamicContent.size(), _dynamicContent.getId() );
				boolean copied = false;
				// The index of the last character of this content's manifest href: a 20-character
				// href gives 19. It is passed to the copy together with the other version's index,
				// worked out the same way.
				final int manifestFileHrefEndIndex = _dynamicContent.getManifestHref().length() - 1;
				for( DynamicContent content : dynamicContent ) {
					// Each other version is blocked from purging while it is read. The finally
					// clause lifts the block even when the copy throws.
					_purgeManager.registerPurgeBlocker( content, this, false );
					try {
						// Only versions whose manifest was downloaded serve as copy sources; the
						// rest are skipped.
						if( content.isDownloaded( DynamicContent.DownloadPart.MANIFEST_XML ) ) {
							DpsLog.v( CONTENT_PROCESSING, "Other dynamicContent version %s has something downloaded. " +
									"Checking for files to copy to new version. %s", content.getLocalStorageId(),
									_dynamicContent.getLocalStorageId() );
							// The other version's in-memory manifest is used when present;
							// otherwise its manifest.xml is parsed from its own root.
							DynamicContentManifestDescriptor freshManifest = content.getManifest();
							if( freshManifest == null ) {
								final String otherPath = content.getRoot().getAbsolutePath();
								DpsLog.d( CONTENT_PROCESSING, "Beginning manifest json parse of old other version dynamicContent \"%s\" at path \"%s\"", content.getId(), otherPath );
								File freshManifestFile = _fileUtils.createFile( otherPath + File.separatorChar + "manifest.xml" );
								final InputStream freshManifestFileInputStream = _streamFactory.createFileInputStream( freshManifestFile );
								freshManifest = _dynamicContentManifestXmlReader
										.readManifestXml( freshManifestFileInputStream );
							}
							// Keys the other version's resources by MD5, so new resources match by
							// content hash. If two resources share a hash, the one seen last wins.
							final HashMap<String, Resource> dCResourcesMap =
									new HashMap<String, Resource>();
							for( final Resource resource : freshManifest.resources.values() ) {
								dCResourcesMap.put( resource.md5, resource );
							}

							final int dCManifestFileHrefEndIndex =
									content.getManifestHref().length() - 1;
							// The |= keeps copied true once any version reports a copy. A version
							// that throws is logged and skipped, and the loop moves on to the
							// next.
							copied |= _fileUtils.copyMatchingResourcesBetweenPurgeables( content,
									dCResourcesMap, dCManifestFileHrefEndIndex, _dynamicContent,
									value, manifestFileHrefEndIndex );
						}
					}
					catch( final Exception e ) {
						DpsLog.e( CONTENT_PROCESSING, e,
								"Failed to copy files from dynamicContent \"%s\"", content.getId() );
					}
					finally {
						_purgeManager.unregisterPurgeBlocker( content, this, false, false );
					}
				}
				// The purgeable size is recomputed only when at least one file was copied.
				if( copied ) {
					_purgeManager.updatePurgeableSize( _dynamicContent );
				}
			}
		}
		// For HTML index manifests, every resource is also exposed as a shared-resource array, in
		// the map's iteration order.
		if( descriptor.isHtmlIndexType() ) {
			final Collection<Resource> value = descriptor.resources.values();
			descriptor.sharedResources = value.toArray( new Resource[value.size()] );
		}
		// The manifest is set last, after any copying, so the early return at the top fires only
		// once a full parse has finished.
		_dynamicContent.setManifest( _key, this, descriptor );
		DpsLog.d( CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), path );
		DpsLog.i( PERFORMANCE, "Manifest Parse Done: %s", getName(_dynamicContent) );
	}

	@Override
	public String getThreadDescription() {
		// The content id serves as the thread description.
		return _dynamicContent.getId();
	}
}
