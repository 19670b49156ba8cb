package com.adobe.dps.viewer.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.view.ArticleView;
import com.adobe.dps.viewer.collectionview.view.EntityView;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import static com.adobe.dps.viewer.debug.log.DpsLogCategory.ARTICLE_CONTROLLER;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.ARTICLE_UPDATE;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.CONTENT_PROCESSING;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.PERFORMANCE;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.VIEW_CONTROLLER;

/**
 * This is the middle-men between the view and the article model object.
 * It is responsible for setting the display
 * of the article and constantly updating it as required by the context
 */
public class ArticleViewController extends AbstractEntityViewController {

    /** Splash screen text shown for each download operation state */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap;

    static {
        // These strings are read once, when the class is first loaded, so the application context
        // must already exist by then. A later language change does not update them.
        final Resources resources = MainApplication.getAppContext().getResources();
        final String downloading = resources.getString(R.string.downloading);
        _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
        // COMPLETED shows the same text as ACTIVE. FAILED has no entry, so no downloading text is
        // mapped for it.
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));
    }

    /** The ViewController used for rendering this article. Could be HTML or cross data-source based. */
    private AbstractArticleContentViewController _contentController = null;

    /** Core article instance being rendered by the article display. */
    private final Article _article;

    /** UI container for the article display + panes */
    private final ArticleView _articleView;

    /** Used for updating the on-disk article model representation */
    private OperationList _articleUpdateOperation = null;

    /** Distance from the user's focus */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;

    /** Whether or not this article is currently visible. */
    private boolean _visibleToUser = false;

    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject PurgeManager _purgeManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject OperationFactory _operationFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionEvents _collectionEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /** Double-start avoidance. Also used to figure out what this article is doing. */
    private OperationBucket _downloadAndParseOperation = null;
    /** SharedResources related to this article */
    private List<SharedResource> _sharedResources = null;

    /** Before checking for install or download logic,
     *  we need to know whether an article update operation has to be run. <br>
     *  This is done basically because an article should be updated before determining if it needs to
     *  be downloaded at all. */
    private volatile boolean _needsArticleUpdate = true;

    /**
     * Re-runs updateArticleDisplay and, if the content view was attached, invalidates the
     * memory manager's lifecycle windows.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            // This returns true only when a content view was actually inserted. The memory manager
            // is only told to recompute its windows in that case.
            if (updateArticleDisplay()) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /** Only used when an article update operation is requested */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            final OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.d(ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;
                // The flag is cleared before the display pass is posted. Otherwise that pass would
                // see the update as still pending and start a new update operation.
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (state == OperationState.FAILED) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final SplashScreenView splashScreenView = getSplashScreenView();
                        if (splashScreenView != null) {
                            splashScreenView.setThrowable(operation.getThrowable());
                        }
                    }
                });
            }
            // The reference is dropped only once the operation is done. While it stays non-null,
            // updateArticleDisplay will not create a second update operation.
            synchronized (ArticleViewController.this) {
                if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(this);
                    _articleUpdateOperation = null;
                }
            }
        }
    };

    /** Only used when a download and parse operation is requested */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {

            final OperationState state = operation.getState();
            boolean finished = false;

            if (state == OperationState.COMPLETED) {
            	DpsLog.i(PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                
                if (MainApplication.isPerformance())
                	PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                
                // SharedResources can be garbage collected for VOD,
                // So need to register a purge blocker
                if (!_isDestroyed) {
                	// Locked because updateArticleDisplay and unloadController also read and
                	// replace _sharedResources.
                	synchronized (ArticleViewController.this) {
                		// Only the first completion builds the list and registers purge blockers.
                		// A repeat completion would otherwise register every shared resource
                		// twice, while unloadController unregisters each entry only once.
                		if (_sharedResources == null) {
                			_sharedResources = new ArrayList<SharedResource>();
                			// This cast relies on the download manager returning a
                			// DynamicContentDownloadAndParseOperationBucket for article requests.
                			// Any other operation type throws ClassCastException here.
                			final DynamicContentDownloadAndParseOperationBucket con = (DynamicContentDownloadAndParseOperationBucket) operation;
                			for (SharedResource sharedResource : con.getSharedResources().values()) {
                				_sharedResources.add(sharedResource);
                                _purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
                			}
                		} else {
                			DpsLog.d(ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
                		}
                	}
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            } else if (state == OperationState.FAILED) {
                DpsLog.i(PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                if (MainApplication.isPerformance())
                	PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final SplashScreenView splashScreenView = getSplashScreenView();
                        if (splashScreenView != null) {
                            splashScreenView.setThrowable(operation.getThrowable());
                        }
                    }
                });
            }
            synchronized (ArticleViewController.this) {
                if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
                	// _downloadAndParseRemovedHandler will never be called again after this,
                	// because after we call _downloadAndParseOperation.getRemovedSignal().remove it
                	// will never dispatch it again, and we've already cleared _downloadAndParseOperation
                	// so the controller will no longer have a reference to the operation at all.
                	// So after we call remove we cache value of isDone and store it in a local so
                	// we can get out of the synchronized block and then call onFinishedDownloading
                	// while outside of it.
                    finished = true;
                }
                if (finished) {
                    _downloadAndParseOperation.getRemovedSignal().remove(this);
                    _downloadAndParseOperation = null;
                }
            }
            // onFinishedDownloading runs after the lock is released, so whatever it calls cannot
            // block while holding this controller's monitor.
            if(finished){
                onFinishedDownloading();
            }
        }
    };

    /**
     * Handler called back once the ArticleController has been given the instructions to setup the display.<br>
     * Sets panes and all constraints accordingly.
     */
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isReady) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not ready while a splash is still showing means the handler waits for a
                    // later dispatch. With no splash, the article counts as ready at once.
                    if (isReady || getSplashScreenView() == null) {
                        getCollectionElement().setReady(true);
                        DpsLog.i(PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        if (MainApplication.isPerformance())
                        	PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        _collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
                        // The handler detaches itself, so onFinishedLoading and dwell registration
                        // happen once per content controller.
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        onFinishedLoading();
                    }
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<Article>> list) {
                    for (final PropertyChange<Article> change : list) {
                        if ("accessState".equals(change.getPropertyName())) {
                            // we need to recheck the article to see what is available on the FS, since we may
                        	// have a different accessState now, we can't depend on the article we have; the article
                        	// that was passed into the ArticleViewController may have now become out of date
                            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                        }
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<AuthenticationModel>> propertyChanges) {
            for(final PropertyChange<AuthenticationModel> change : propertyChanges){
                if("isSignedIn".equals(change.getPropertyName())) {
                	// Whenever a sign in or out occurs, we need to update the metrics
                    _collectionEvents.updateMetrics(_collectionContext.getCollection());
                	
                    //The authentication could have changed if either an
                    // entitlement update or sign in occurred.  If signed in, we should also update
                    // the article.
                    if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                }
                else if ("hasAuthentication".equals(change.getPropertyName())){
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(final List<String> productIds) {
            // The article's list is copied, so adding the collection's IDs never changes the
            // article itself.
            final List<String> myProductIds = new ArrayList<String>(_article.getProductIds());
            myProductIds.addAll(_collectionElement.getCollection().getProductIds());
            // Only entitlement changes that share at least one product ID with this article or its
            // collection trigger an update. An empty change list triggers nothing.
            if (!Collections.disjoint(productIds, myProductIds)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_collectionContext.getCollection());
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Content is torn down only when previews are gone and this article has no
                    // preview left of its own.
                    if (previewsDepleted && !_article.canPreview()) {
                        cancelDownloadAndParse();
                        if (_contentController != null) {
                            final View contentView = _contentController.getView();
                            // Teardown order: the view is detached, dwell tracking stops, the
                            // element is marked not ready, and then the controller is unloaded. A
                            // null _contentController lets the next display pass rebuild, which
                            // will then hit the paywall.
                            _articleView.removeView(contentView);
                            _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                            final CollectionElement collectionElement = _collectionElement;
                            if (collectionElement != null) {
                                collectionElement.setReady(false);
                            }
                            _contentController.unloadController();
                            _contentController = null;
                            // The content view is gone, so the memory windows computed with it are
                            // no longer valid.
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                }
            });
        }
    };

    /** Constructor used to create an ArticleContentViewController as necessary */
    ArticleViewController(final CollectionContext collectionContext,
                          final CollectionElement collectionElement, final Article article, final int distanceFromFocusArticle,
                          final int viewableElementIndex, final boolean visibleToUser,
                          final boolean preventContentLoading, final ViewFactory viewFactory, final BackgroundExecutor backgroundExecutor,
                          final ThreadUtils threadUtils, final DeviceUtils deviceUtils,
                          final SignalFactory factory, final ArticleViewUtils articleViewUtils) {
        super(collectionContext, collectionElement, article, distanceFromFocusArticle, viewableElementIndex,
                preventContentLoading, viewFactory, backgroundExecutor, threadUtils, deviceUtils, factory);

        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Injection must come before any use of the @Inject fields below, such as the purge
        // manager and signals. Until then they are null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Main members, everything else is derived from these.
        _article = article;
        _distanceFromFocusElement = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        // UI for this article is created
        _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());

        // Prevent the garbage from deleting this article.
        _purgeManager.registerPurgeBlocker(_article, this, false);

        //Add signal handlers
        _article.getChangedSignal().add(_articleChangeHandler);
        // Need to know if the authentication changes if the entitlement changes, so we can perform an article update op.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Display requires a core update operation, which is dumped on disk.  This check
        // determines if is necessary, or at least an update is initialized.  The update
        // should then be handled by the handlers chained to Authentication Changed Signal.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

        // If the user's trial period expires, their previews have depleted and they should lose access
        // to the previews for articles.
        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);

        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // attempt to make the display pretty. Might result in an operation, might result in a set of views.
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(final Dimension maxDimension, final int viewableElementIndex) {
        super.setMaxDimensions(maxDimension, viewableElementIndex);

        if (_contentController != null) {
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }

    /**
     * Used for updating the article display. This method should work as the main UI update method for now, it contains
     * a check to make sure its called from UI thread.  <br>
     * There are a couple triggers that could cause it to be fired:<br>
     * 1. Active, and has a Core Article update operation occurring. <br>
     * 2. Active, and has completed downloading and parsing. <br>
     *
     * @return - true if the view get injected into the collection view.
     */
    boolean updateArticleDisplay() {
        // All view changes and reads of _contentController happen on the main thread. Handlers on
        // other threads must post this runnable instead of calling it directly.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        // Short-circuit if we already have a content controller
        if (_contentController != null) {
            return false;
        }

        // Short-circuit if destroyed
        if (_isDestroyed) {
            return false;
        }

        // Get the network
        final boolean hasNetwork = _networkUtils.isOnline();

        // we check for either the article being a basic article, or being online and needing to be updated
        if (_article.isShell() || _needsArticleUpdate && hasNetwork) {

            // An update that is already running is left alone. The method still returns false
            // until the update handler clears the operation and posts a new display pass.
            if (_articleUpdateOperation == null)
            {
                // maybe show or finish checking here for shell
                showSplashScreen(true);

                _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                _articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());
                if (getSplashScreenView() != null) {
                    getSplashScreenView().setOperation(_articleUpdateOperation, null);
                }

                // this operation must complete in order for the real display to happen.
                _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
                try {
                    _articleUpdateOperation.start(_backgroundExecutor);
                } catch (final Operation.DoubleStartException e) {
                    DpsLog.wtf(ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                }
            }

            return false;

        }

        final AccessState state = _article.getAccessState();

        //The collection may not be downloaded in the short term, but always in the long term.
        final boolean collectionIsEntitled = _collectionElement.getCollection().isEntitled(!_networkUtils.isOnline());
        final boolean articleIsEntitled = _article.isEntitled(!_networkUtils.isOnline());
        //article level paywall currently only for protected articles
        if (!collectionIsEntitled && !articleIsEntitled && (state == AccessState.PROTECTED ||
                (state == AccessState.METERED && !_article.canPreview()))) {
            showPaywall();
            _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
            return false;
        }

        // Ensure we hide the paywall
        hidePaywall();

        // Do we have parsed installed objects?
        final ManifestJsonDescriptor manifest = _article.getManifestJson();
        final boolean isDownloaded = _article.isInstalled() && _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        final boolean hasContentToDisplay = isDownloaded && (manifest != null || _article.isSideloaded())
                && _article.isParsed();

        // If we don't have content here, create an operation to fix that.
        if (!hasContentToDisplay || _preventContentLoading) {
            // Content that is downloaded but not yet parsed gets no splash. Only the parse step is
            // requested.
            if (!isDownloaded) {
                showSplashScreen(true);
            }
            downloadAndParseArticle();
            // well, we tried.
            return false;
        }

        boolean resourcesInstalled = true;
        synchronized (this) {
            if (_sharedResources == null) {
                // Sideloaded articles use an empty list and skip the installed-resource lookup
                // altogether.
                if (_article.isSideloaded()) {
                    _sharedResources = new ArrayList<SharedResource>();
                } else {
                    // Null here means some shared resource is not installed. The field then stays
                    // null, so the next pass retries the lookup.
                    _sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifest, this, hasNetwork, _purgeManager);
                    if (_sharedResources == null) {
                        resourcesInstalled = false;
                    }
                }
            }
        }

        // Shared resources are missing, so download the article again.
        if (!resourcesInstalled) {
            showSplashScreen(true);
            downloadAndParseArticle();
            return false;
        }

        // What we do now depends on the type of media
        final DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _article, _sharedResources);
        _contentController = (_controllerFactory).createArticleContentViewController(_collectionContext,
                contentContext, _distanceFromFocusElement, _visibleToUser);

        // Standard triggers a show of the wheel, not to hide. Safe assumption given that we don't
        // have any manifest parsing yet.
        if(_contentController instanceof HtmlArticleContentViewController){
            showSplashScreen(false);
        }

        _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
        // since the handler is not called immediately, we call it ourselves to ensure the correct state.
        _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());

        // We set our content controller to use this window size.
        _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());

        // insert our view, we have something.
        _articleView.addView(_contentController.getView(), 0);

        // announce our layout
        // not immediately since we are still doing layout, but immediately after
        _threadUtils.postOnUiThread(new Runnable() {
            // The layout signal is deferred to the next UI pass, because the view was only just
            // added and is still being laid out.
            @Override
            public void run() {
                _finishedLayoutSignal.dispatch(ArticleViewController.this);
            }
        }, 0, true);

        return true;
    }

    /**
     * Create the operation with appropriate callbacks, triggered by the
     * <i> ACTIVE </i> state of an article
     */
    private void downloadAndParseArticle(){
        if(_preventContentLoading){
            return;
        }
        DpsLog.i(PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
        if (MainApplication.isPerformance())
        	PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
        
        synchronized (this){
            // A request already in flight is reused, so repeated display updates never ask the
            // download manager for the same article twice.
            if (_downloadAndParseOperation == null) {
                _downloadAndParseOperation =
                    (OperationBucket) _collectionContext.getCollectionDownloadManager().requestArticleDownload(_collectionContext.getCollection(),
                            _collectionElement, _article, getViewableElementIndex(), false);

                _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                if (getSplashScreenView() != null) {
                    getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                }
                _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                // Trigger immediately as well, in case the operation is already done
                _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
            }
        }
    }

    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                // The handler is detached before cancelling, so this controller no longer reacts
                // to the operation's removal.
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                // A finished operation is not cancelled. Only a request that is still pending is
                // withdrawn from the download manager.
                if (!_downloadAndParseOperation.isDone()) {
                    _collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }

    }

    /**
     * Clean up time. Unregister signals and close controllers.
     */
    @Override
    public void unloadController() {
        super.unloadController();

        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _article.getChangedSignal().remove(_articleChangeHandler);

        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);

        // Don't account for DWELL anymore!
        _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

        // Stop any pending download
        cancelDownloadAndParse();
        if (_contentController != null) {
            _contentController.unloadController();
        }

        // allow garbage collection of the article
        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
        // just release our handle on the resources
        synchronized (this) {
            // Each shared resource is released once, and the list is then cleared, so a second
            // unload does nothing here.
            if (_sharedResources != null) {
            	for (final SharedResource sharedResource : _sharedResources) {
            		 _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
            	}
            	_sharedResources = null;
            }
        }
    }

    /**
     * Lets content views know when they should load content and when they have become visible.
     * This comes from the collectionViewController.
     *
     * @param distanceFromFocusElement
     * @param visibleToUser            if true, we are visible
     */
    @Override
    void setDistanceFromFocusCollectionElement(final int distanceFromFocusElement, final boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);

        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusElement, visibleToUser);
        } else {
            // avoid stomping on UI as much as possible given that this may try to hammer the filesystem
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    /**
     * We've added our view controller to the fragment manager.  Request our
     * content view controller create it's view, and set it immediately as needed.
     *
     * @param fragmentAdded true if our fragment was added.
     */
    @Override
    public void setFragmentAdded(final boolean fragmentAdded) {
        super.setFragmentAdded(fragmentAdded);

        if (_contentController != null) {
            _contentController.setFragmentAdded(fragmentAdded);
        }
    }

    /**
     * This will move the right-most visible or top-most visible article, when horizontal flattening is used.
     * @param dx The delta in x.
     */
    @Override
    void updateFlattenedArticlePosition(final int dx) {
        // Zero movement and non-horizontal layouts leave the navigation position unchanged.
        if (dx == 0) {
            return;
        }
        if (_article.getLayoutPolicy() != LayoutType.HORIZONTAL) {
            return;
        }
        final NavigationController navigationController = _collectionContext.getNavigationController();
        // a negative delta aligns the last article, otherwise the first.
        final NavigationController.ArticleBoundary articleBoundary = dx < 0 ?
                NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
        navigationController.setArticlePosition(_collectionElement, articleBoundary);
    }

    @Override
    void setImmediateVisibility(boolean visible){
        super.setImmediateVisibility(visible);
        //was this changed since last time it was mentioned?
        if(_visibleToUser != visible){
            _visibleToUser = visible;
            if(_contentController != null){
                _contentController.setImmediateVisibility(visible);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting(){
        if(_contentController != null){
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(final WindowSize windowSize) {
        if (_contentController == null) {
            // Without content, the element still takes one vertical slice, so the window positions
            // of the elements after it stay consistent.
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation){
        // Without content there is nothing to estimate, so this reports success.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state){
        if(_contentController  != null){
            _contentController.setContentLifecycle(windowLocation, state);
        }
    }

    @Override
    boolean hasFinishedDownloading(){
        // This means a content controller has been created, not that a download operation ran.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading(){
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading){
        final boolean wasPreventing = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        // content loading was re-enabled, so try to display the article again
        if(wasPreventing && !preventContentLoading){
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    /**
     * @return The article's title
     */
    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    /**
     * @return The article's title
     */
    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    /**
     * @return The article's author
     */
    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    public void setArticleScaleToDefault(){
        if(_contentController != null){
            _contentController.setContentScaleToDefault();
        }
    }

    /**
     * Just so other things know where this eventually ends up
     *
     * @return article view container with all the stuff
     */
    @Override
    public EntityView getView() {
        return _articleView;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        if (_contentController != null) {
            // A bundle is created only when there is content state to save. With no content
            // controller, the superclass result is returned unchanged, and it may be null.
            if (bundle == null) {
                bundle = new Bundle();
            }
            // This key must match the one read in onRestoreInstanceState.
            bundle.putBundle("content_controller_state", _contentController.onSaveInstanceState());
        }
        DpsLog.d(VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)",
            hashCode(),                bundle != null ? bundle.hashCode() : 0);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle keyvalues) {
        super.onRestoreInstanceState(keyvalues);
        DpsLog.d(VIEW_CONTROLLER, "ArticleViewController(%x).onRestoreInstanceState(%x)",
            hashCode(),                keyvalues != null ? keyvalues.hashCode() : 0);
        // restore the content controller's state
        if (_contentController != null && keyvalues != null) {
            // State is restored only if the content controller already exists at this point.
            // Otherwise the saved bundle is ignored.
            _contentController.onRestoreInstanceState(keyvalues.getBundle("content_controller_state"));
        }
    }

}
