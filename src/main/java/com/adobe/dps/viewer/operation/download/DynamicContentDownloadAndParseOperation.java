/*
 * Downloads every resource in a DynamicContent's manifest and parses its article and overlays XML
 * into an ArticleDescriptor. startDownloads starts the overlays and index XML downloads first and
 * the rest in PriorityQueue order. Each XML download success, and the end of the XML setup, calls
 * parseArticleAndOverlaysXmlIfNecessary, which queues one parse once every tracked XML task has
 * succeeded. The parse runs alongside the remaining downloads and passes its result or exception
 * back through volatile fields and a CountDownLatch. After the superclass work ends, doWork waits
 * on that latch and then either fails the operation or applies the descriptor.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.AudioOverlay;
import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.HyperlinkOverlay;
import com.adobe.dps.viewer.articlemodel.ImageOverlay;
import com.adobe.dps.viewer.articlemodel.ImagePanOverlay;
import com.adobe.dps.viewer.articlemodel.ImageSequenceOverlay;
import com.adobe.dps.viewer.articlemodel.MultiStateOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.ScrollableFrameOverlay;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.articlemodel.parser.ArticleReaderException;
import com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * <p>
 * This operation downloads the resources listed in the manifest of a
 * DynamicContent object (such as an article or a dynamic banner) and parses
 * its article and overlays XML.
 * </p>
 * <p>
 * The article and overlays XML are downloaded first; once they have been
 * downloaded they are parsed on a background executor while the remaining
 * resources are downloaded. The resulting {@link ArticleDescriptor} is applied
 * to the DynamicContent when the work completes.
 * </p>
 */
public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation {

	/**
	 * The inject adapter fills these after construction, so all four are still null while the
	 * constructor runs; _loggingService is null-checked before the start and success reports.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject LoggingService _loggingService;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;
	
	/**
	 * Used only by the Jupiter parse: it starts as a copy of all manifest resources and loses
	 * every entry that an asset refers to, and what is left becomes the shared resources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
	/**
	 * Stays null when the manifest has no such resource, when the content is a Jupiter HTML
	 * article, or when pre-downloaded assets are already present; the parse check treats a null
	 * task as satisfied.
	 */
	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;
	/**
	 * Set once both XML task fields have been assigned, so a download callback never reads a task
	 * field that is still about to be set.
	 */
	private volatile boolean _xmlDownloadTasksAssigned = false;
	/**
	 * Null until a parse is scheduled; it is created at most once, under the instance lock, before
	 * the runnable is queued.
	 */
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	/**
	 * Written by the parse runnable and read by doWork only after the latch wait, so the write is
	 * visible to the read.
	 */
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;
	/**
	 * Stays null when the content was already parsed or uses an HTML index type; in the second
	 * case doWork only flags an Article's XML as parsed.
	 */
	private volatile ArticleDescriptor _parsedDescriptor = null;
	/**
	 * When true, no XML download is given priority or tracked, so a parse can be queued as soon as
	 * startDownloads sets the assigned flag.
	 */
	private final boolean _isJupiterHtmlArticle;

	/**
	 * Constructor.  See java doc for parameters of superclass for other constructor behavior.
	 * @throws IOException 
	 */
	public DynamicContentDownloadAndParseOperation(
			DynamicContent dynamicContent,
			Collection collection,
			FileListDownloadOperation.DownloadTaskProgressListener listener,
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ArticleXmlReader articleXmlReader,
			FolioXmlReader folioXmlReader,
			ArticleViewUtils articleViewUtils) throws IOException {
		// _dynamicContent, which is read at the end of this constructor, is inherited and set by
		// the superclass.
		super(dynamicContent, collection, listener, downloadManager, threadUtils, null, settingsService, true);
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;
		_isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
	}
	
	/**
	 * Pre-downloaded content skips all downloads: the flag is set with both task fields null, so
	 * the check queues a parse at once unless the content is already parsed. Otherwise the XML
	 * downloads start first, the flag is set only after both task fields hold their tasks, and the
	 * check runs again to catch XML downloads that finished before the flag was set.
	 */
	@Override
	protected void startDownloads() throws IOException {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		
		if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)) { 
			_xmlDownloadTasksAssigned = true;
			parseArticleAndOverlaysXmlIfNecessary();
		} else {
			// Report start of download if download has not started as of yet.
			if (_loggingService != null && _dynamicContentId != null) {
				UriUtils uriUtils = new UriUtils();
				uriUtils.finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
			}
			
			DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
			
			// Enqueue downloads for all resources for this content and download first any XML, 
			// which we want to parse prior to remaining content downloads
			final java.util.Collection<Resource> resources = manifest.resources.values();
			if (resources != null) {
				// A PriorityQueue built from a collection uses the elements' natural ordering, so
				// Resource must be Comparable. The XML resources are removed from the queue so
				// that the loop below does not start them a second time.
				PriorityQueue<Resource> resourceQueue = new PriorityQueue<Resource>(resources);
				if (!_isJupiterHtmlArticle) {
					Resource resource = manifest.resources.get(manifest.overlaysHRef);
					if (resource != null) {
						resourceQueue.remove(resource);
						_overlaysXmlDownloadTask = prepareAndStartDownload(resource, true, false);
					}
					
					resource = manifest.resources.get(manifest.indexHRef);
					if (resource != null) {
						resourceQueue.remove(resource);
						_articleXmlDownloadTask = prepareAndStartDownload(resource, true, false);
					}
				}
				
				// The task fields are written before this volatile write, so a callback that sees
				// the flag as true also sees both tasks. Without the flag, an overlays success
				// arriving before the article task is stored would see a null article task, count
				// it as satisfied, and start parsing before the index XML exists.
				_xmlDownloadTasksAssigned = true;
				parseArticleAndOverlaysXmlIfNecessary();
				
				final PriorityQueue<Resource> downloadResources = resourceQueue;
				for(Resource resource = downloadResources.poll(); resource != null; resource = downloadResources.poll()) {
					prepareAndStartDownload(resource, true, false);
				}
			}
		}
	}
	
	/**
	 * Waiting on the parse happens only when the state after the superclass work is ACTIVE or
	 * COMPLETED. If no parse was ever scheduled, the latch is null and nothing is applied here.
	 */
	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
		super.doWork();
		
		switch (getState()) {
		case ACTIVE:
		case COMPLETED:
			if (_articleAndOverlaysXmlParseLatch != null) {
				// Blocks until the parse runnable counts down; the countdown sits in a finally
				// block, so a failed parse also releases this wait.
				_articleAndOverlaysXmlParseLatch.await();
				if (_articleAndOverlaysXmlParseException != null) {
					setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
				} else if (!_dynamicContent.isParsed()) {
					if (_parsedDescriptor != null) {
						_dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
					} else if(_dynamicContent instanceof Article) {
						((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * This override and the next two only add a log line and return the superclass's result.
	 */
	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.cancel();
	}
	
	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.pause();
	}
	
	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.resume();
	}
	

	@Override
	protected void onOperationSuccess() throws Throwable {
		// The first success records both parts as downloaded, persists them and sends the success
		// report.
		if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
			_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS,DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_dynamicContent.persist();
			if (_loggingService != null && _dynamicContentId != null) {
				UriUtils uriUtils = new UriUtils();
				uriUtils.finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
			}
		}
		
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
	}
	
	/**
	 * Sends a client event that matches the content type, ArticleDownloadError or
	 * DynamicBannerDownloadError; any other type only gets an error log line.
	 */
	@Override
	protected void onOperationFailure() {
		final String logMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, logMessage);	
		if (_dynamicContent instanceof Article) {			
			LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
			builder.setEntityId(_dynamicContentId);
			builder.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError);
			builder.setMessage(logMessage);
			builder.send();
		} else if (_dynamicContent instanceof DynamicBanner) {
			LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
			builder.setEntityId(_dynamicContentId);
			builder.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError);
			builder.setMessage(logMessage);
			builder.send();
		} else {
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
		}
	}
	
	/**
	 * Uses the content id, which may be null, as the thread description.
	 */
	@Override
	public String getThreadDescription() {
		return _dynamicContentId;
	}
	
	/**
	 * One shared runnable, queued at most once because the latch is created once. A caught
	 * Exception is stored for doWork, and the finally block counts down even if an Error escapes,
	 * so doWork never waits on a parse that has already ended.
	 */
	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				parseArticleAndOverlaysXml();
			}catch(Exception e){
				_articleAndOverlaysXmlParseException = e;
			}finally {
				_articleAndOverlaysXmlParseLatch.countDown();
			}
		}
	};
	
	/**
	 * isParsed is tested outside the lock; the latch and flag are tested inside it, so two
	 * callbacks on different threads cannot both queue a parse. Example: the article XML succeeds
	 * while the overlays download is still in progress, so nothing is queued. When the overlays
	 * download later succeeds, its callback sees both tasks SUCCEEDED, creates the latch and
	 * queues the runnable.
	 */
	private void parseArticleAndOverlaysXmlIfNecessary() {
		if (!_dynamicContent.isParsed()) {
			synchronized (this) {
				if (_articleAndOverlaysXmlParseLatch == null && _xmlDownloadTasksAssigned) {
					if ((_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)
							&& (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {
						// The latch has to exist before execute is called, because the runnable
						// counts it down and may start immediately.
						_articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
						_executor.execute(_articleAndOverlaysXmlParseRunnable);
					}
				}
			}
		}
	}
	
	/**
	 * Chooses the parser by format: parsed content is skipped, and a legacy-folio Article reads
	 * Folio.xml. A missing manifest or a non-HTML index type goes through the Jupiter reader,
	 * while an HTML index type is not parsed at all.
	 */
	private void parseArticleAndOverlaysXml() throws Exception {
		final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
		if (_dynamicContent.isParsed()) {
			return;
		} else if (_dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat()) {
			parseLegacyFolioFormat();
		} else if (manifest == null || (!manifest.isHtmlIndexType())) {
			try {
				parseJupiterArticleFormat();
			} catch(Exception e){
				// A Jupiter failure is reported as a parse client event for the content's type, or
				// only logged for an unknown type. It is then rethrown so that the runnable
				// records it and doWork fails the operation; legacy failures propagate without a
				// client event.
				if (!(_dynamicContent instanceof Article)) {
					if (_dynamicContent instanceof DynamicBanner) {
						LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
						builder.setEntityId(_dynamicContentId);
						builder.setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError);
						builder.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse);
						builder.setMessage("Error parsing DynamicBanner or Overlay xml file");
						builder.send();
					} else {
						DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
					}
				} else {
					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setEntityId(_dynamicContentId);
					builder.setClientEvent(LoggingService.ClientEvent.ArticleParseError);
					builder.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse);
					builder.setMessage("Error parsing Article or Overlay xml file");
					builder.send();
				}
				throw e;
			}
		}
	}

	/**
	 * Tasks are compared by identity. A success that arrives before its task is stored in a field
	 * does not match here; the check after the flag is set in startDownloads covers that case.
	 */
	@Override
	protected void onDownloadTaskSuccess(DpsDownloadTask task) {
		if (task == _articleXmlDownloadTask
				|| task == _overlaysXmlDownloadTask) {
			parseArticleAndOverlaysXmlIfNecessary();
		}
	}

	/**
	 * Opens the index XML and, when an overlays href exists, the overlays XML under the content
	 * root, then reads both into a descriptor. Every manifest resource that no tile or overlay
	 * asset refers to becomes shared. Example: resources keyed a.jpg, b.mp4 and c.css, with a tile
	 * whose content source is a.jpg and a video overlay whose source is b.mp4, leave only the
	 * c.css resource in sharedResources.
	 */
	private void parseJupiterArticleFormat() throws Exception {
		final File articleDir = _dynamicContent.getRoot();
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, articleDir);
		
		final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
		File articleXmlFile = _fileUtils.createFile(articleDir.getAbsolutePath()
				+ File.separatorChar + manifest.indexHRef);
		InputStream articleXmlSource = _streamFactory.createFileInputStream(articleXmlFile);
		File overlaysXmlFile = manifest.overlaysHRef == null ? null : _fileUtils.createFile(articleDir.getAbsolutePath()
				+ File.separatorChar + manifest.overlaysHRef);
		InputStream overlaysXmlSource = overlaysXmlFile != null ? _streamFactory.createFileInputStream(overlaysXmlFile) : null;

		final ArticleDescriptor descriptor = _articleXmlReader.readArticleXml(
				(Article) _dynamicContent, articleXmlSource, overlaysXmlSource,
				articleDir, false);
		
		// Resources not referenced by tiles or overlays become shared resources
		_resources.putAll(manifest.resources);
		removeManifestAssetsFromResourceSet(descriptor);
		manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
		descriptor.isParsed = true;
		_parsedDescriptor = descriptor;
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, articleDir);
	}
	
	/**
	 * Reads the fixed name Folio.xml under the content root; unlike the Jupiter path, it leaves
	 * the manifest's shared resources unchanged.
	 */
	private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
		final File articleDir = _dynamicContent.getRoot();
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, articleDir);
		
		File folioXmlFile = _fileUtils.createFile(articleDir.getAbsolutePath()
				+ File.separatorChar + "Folio.xml");
		InputStream folioXmlSource = _streamFactory.createFileInputStream(folioXmlFile);

		final ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(folioXmlSource, articleDir, false);
		descriptor.isParsed = true;
		_parsedDescriptor = descriptor;
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, articleDir);
	}

	/**
	 * Removes each tile's browse thumbnail and content source and then walks every overlay; null
	 * tile or overlay lists are skipped.
	 */
	private void removeManifestAssetsFromResourceSet(ArticleDescriptor descriptor) {
		List<Tile> tiles = descriptor.tiles;
		if (tiles != null) {
			for (Tile tile : tiles) {
				removeAssetFromResourceSet(tile.browseThumbnail);
				removeAssetFromResourceSet(tile.content);
			}
		}
		List<Overlay> overlays = descriptor.overlays;
		if (overlays != null) {
			for (Overlay o : overlays) {
				removeOverlaySourcesFromResourceSet(o);
			}
		}
	}

	/**
	 * Only the first matching instanceof branch runs, so a type that passes several tests is
	 * handled by the earliest one. Multi-state overlays recurse into every state's children and
	 * scrollable frames into their children. Overlay types with no branch keep their sources in
	 * the set, so those sources end up shared.
	 */
	private void removeOverlaySourcesFromResourceSet(Overlay o) {
		if (o instanceof ImageOverlay) {
			final ImageOverlay io = (ImageOverlay) o;
			removeAssetFromResourceSet(io.thumbnail);
			removeAssetFromResourceSet(io.asset);
		} else if (o instanceof HyperlinkOverlay) {
			final HyperlinkOverlay ho = (HyperlinkOverlay) o;
			removeSourceFromResourceSet(ho.downStateAssetSource);
			removeSourceFromResourceSet(ho.upStateAssetSource);
		} else if (o instanceof MultiStateOverlay) {
			final MultiStateOverlay mso = (MultiStateOverlay) o;
			Iterator<com.adobe.dps.viewer.articlemodel.MultiStateOverlay.State> iterator = mso.states.values().iterator();
			while (iterator.hasNext()) {
				com.adobe.dps.viewer.articlemodel.MultiStateOverlay.State ss = iterator.next();
				for (Overlay ssoo : ss.children) {
					removeOverlaySourcesFromResourceSet(ssoo);
				}	
			}
		} else if (o instanceof ButtonOverlay) {
			final ButtonOverlay bo = (ButtonOverlay) o;
			removeAssetFromResourceSet(bo.downAsset);
			removeAssetFromResourceSet(bo.normalAsset);
			removeAssetFromResourceSet(bo.selectedAsset);
		} else if (o instanceof ScrollableFrameOverlay) {
			for (Overlay sfoo : ((ScrollableFrameOverlay) o).children) {
				removeOverlaySourcesFromResourceSet(sfoo);
			}
		} else if (o instanceof VideoOverlay) {
			final VideoOverlay vo = (VideoOverlay) o;
			removeSourceFromResourceSet(vo.source);
		} else if (o instanceof ImageSequenceOverlay) {
			final ImageSequenceOverlay ss = (ImageSequenceOverlay) o;
			removeAssetListFromResourceSet(ss.assets);
		} else if (o instanceof ImagePanOverlay) {
			final ImagePanOverlay ip = (ImagePanOverlay) o;
			removeAssetFromResourceSet(ip.asset);
		} else if (o instanceof AudioOverlay) {
			final AudioOverlay ao = (AudioOverlay) o;
			removeSourceFromResourceSet(ao.source);
			removeAssetListFromResourceSet(ao.pauseAssets);
			removeAssetListFromResourceSet(ao.playAssets);
		}
	}

	private void removeAssetListFromResourceSet(List<Asset> list) {
		if (list == null) {
			return;
		}
		for (Asset a : list) {
			removeSourceFromResourceSet(a.source);
		}
	}

	private void removeAssetFromResourceSet(Asset asset) {
		if (asset == null) {
			return;
		}
		removeSourceFromResourceSet(asset.source);
	}

	/**
	 * Each of these helpers ignores null input. Removing a key that is absent or already removed
	 * leaves the map unchanged, so several references to one source do no harm.
	 */
	private void removeSourceFromResourceSet(String source) {
		if (source == null) {
			return;
		}
		_resources.remove(source);
	}
}
