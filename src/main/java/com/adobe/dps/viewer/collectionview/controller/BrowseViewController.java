/*
 * Shows one filtered collection as a grid of cards and keeps it in step with the collection
 * element's unversioned reference. Update checks, refreshes and analytics run as blocking tasks on
 * the background executor, while view work and building the card adapter happen on the main
 * thread. Signal handlers for sign-in, reference changes, fragment start and stop, and device
 * flips feed shared flags such as _needsCollectionUpdate, _updateRunning and _needsToSetMatrix,
 * which the runnables below read and clear. The constructor subscribes every handler and loads the
 * first collection, and unloadController removes the subscriptions and releases the purge blocker.
 * Layout passes from the layout manager drive tracking of the first card downloads, and the layout
 * manager's state is kept in the saved-instance bundle.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.browseview.BrowseViewLayoutManager;
import com.adobe.dps.viewer.browseview.CardAdapter;
import com.adobe.dps.viewer.browseview.view.BrowseView;
import com.adobe.dps.viewer.browseview.view.CardView;
import com.adobe.dps.viewer.browseview.view.UpdatePill;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.view.DpsSwipeRefreshView;
import com.adobe.dps.viewer.collectionview.view.EntityView;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.glide.DpsGlideUrl;
import com.adobe.dps.viewer.model.CardMatrix;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.ModelObjectException;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewController extends AbstractEntityViewController {
    /**
     * Collection now on screen. It is replaced only through swapCollection, which moves the purge
     * blocker from the old collection to the new one.
     */
    private FilteredCollection _collection;
    /**
     * Matrix the current adapter was built from. It stays null until cardMatrixReady accepts one,
     * and it lets a repeat call with the same matrix skip rebuilding the adapter.
     */
    private CardMatrix _cardMatrix = null;
    private final BrowseView _browseView;
    private final DpsSwipeRefreshView _swipeRefreshView;
    private final BrowseViewLayoutManager _layoutManager;
    /**
     * Card views whose first download has not finished. Null means no layout pass has been counted
     * yet, and an empty list means every initial download is done.
     */
    private List<CardView> _pendingCardViewDownloads = null;
    /**
     * Set when a card matrix arrives while content loading is prevented, so
     * setPreventContentLoading can replay it once loading is allowed again.
     */
    private volatile boolean _needsToSetMatrix = false;
    /**
     * Insets last applied to the refresh layout. setMaxDimensions compares new values against
     * these four fields and only touches the layout when one of them differs.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;
    /**
     * True while the pull-to-refresh indicator is visible. While it is true the update pill is
     * kept hidden.
     */
    private boolean _refreshUIShown;
    /**
     * Zero means this controller's element is the focused one. The handlers and
     * setDistanceFromFocusCollectionElement compare against it to pick focus or unfocus.
     */
    private int _distanceFromFocusElement;
    /**
     * Starts true so the first queued update runs. Any failed or impossible update sets it again,
     * so a later focus change retries.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean( true );
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // The lock is the runnable itself, so runs queued on several executor threads execute
            // one after another. getAndSet(false) means that several queued runs after a single
            // request perform only one update.
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection( true );
                }
            }
        }
    };
    private final PinManager _pinManager;
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> signalData) {
            // Only a change of isSignedIn to true triggers a collection update. Other properties
            // and sign-out are ignored, and the new value is unboxed as a Boolean.
            for (PropertyChange<AuthenticationModel> change : signalData) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    if ((Boolean) change.getNewValue()) {
                        _needsCollectionUpdate.set( true );
                        _executor.execute( _updateCollectionRunnable );
                    }
                }
            }
        }
    };
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            // While content loading is prevented the matrix is not applied. The flag records it so
            // setPreventContentLoading can run this again later.
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final ImageView _backgroundImage;
    private final AuthenticationModel _authenticationModel;
    private final SearchEvents _searchEvents;
    private final BackgroundExecutor _executor;
    private final PurgeManager _purgeManager;
    /**
     * Set after a shell collection has been refreshed, so the next pass through updateCollection
     * skips the extra update check. That pass also clears it.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean( false );
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    /**
     * Shared by the check and force runnables so that an ordinary check is skipped while another
     * check or a forced refresh is in progress.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is taken here, but the check runs in a nested task that clears the flag in
            // its finally block. A null or shell collection releases the flag at once, so no check
            // is queued.
            synchronized(this) {
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        _executor.execute( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blocks the nested task until the check finishes. Any change
                                    // it makes to the reference arrives through
                                    // _collectionCanUpdateChangeHandler.
                                    _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e( DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update" );
                                } catch (OperationException e) {
                                    DpsLog.e( DpsLogCategory.BROWSE_VIEW, e, "Failed to start update" );
                                } finally {
                                    _updateRunning.set( false );
                                }
                            }
                        } );
                    } else {
                        _updateRunning.set( false );
                    }
                }
            }
        }
    };
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor after a pull-to-refresh. A local copy of the collection is
            // taken so the null and shell checks see one consistent value.
            FilteredCollection filteredCollection = _collection;
            if (filteredCollection == null || filteredCollection.isShell()) {
                return;
            }

            // Sets the running flag without testing it first, so a forced refresh goes ahead even
            // if an ordinary check is already running.
            _updateRunning.set( true );

            UnversionedReference<ContentElement> ref = _collectionElement.getUnversionedReference();
            try {
                Operation operation = ref.checkForUpdate( false, true );
                operation.waitForCompletion();
            } catch (InterruptedException e) {
                DpsLog.e( DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update" );
            } catch (OperationException e) {
                DpsLog.e( DpsLogCategory.BROWSE_VIEW, e, "Failed to start update" );
            } finally {
                _updateRunning.set( false );
            }

            // When the forced check finds an update it is applied right away, in the same way as a
            // tap on the update pill.
            if (hasAppliableUpdate()) {
                onUpdatePillTapped( _updatePill );
            }

            // The spinner is hidden on the UI thread, and _refreshUIShown is cleared so
            // updateUpdatePill can show the pill again if it is still needed.
            if (_swipeRefreshView != null) {
                _threadUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        _swipeRefreshView.setRefreshing( false );
                    }
                } );
                _refreshUIShown = false;
                updateUpdatePill();
            }
        }
    };
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> signalData) {
            // A new latestVersion only refreshes the pill for a non-shell collection. A new
            // currentVersion while hidden reloads the collection in the background and passes
            // false, so no follow-up update is queued.
            for (PropertyChange<UnversionedReference<ContentElement>> change : signalData) {
                if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                    updateUpdatePill();
                } else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection( false );
                        }
                    });
                }
            }
        }
    };
    private final ChromeCustomization _chromeCustomization;
    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;
    private final EntityView _containerView;
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Blocks this executor thread until the browse view is ready, so the events and
                // the search result count from the leading chunk use loaded data.
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement, _collectionContext);
            _collectionEvents.trackView(_collectionElement, _collectionContext);
            final ISignalingPagedChunk leadingChunk = _browseView.getCollection().getLeadingChunk();
            _searchEvents.trackSearchViewResults(_collectionElement, leadingChunk.totalSize());
        }
    };
    private final CollectionElement _collectionElement;

    public BrowseViewController(CollectionContext context,
                                final CollectionElement collectionElement,
                                int distanceFromFocusElement, int viewableElementIndex,
                                boolean isContentVisible,
                                final ThreadUtils threadUtils,
                                final BackgroundExecutor executor,
                                SettingsService settingsService,
                                DeviceUtils deviceUtils,
                                final ViewFactory viewFactory,
                                NetworkUtils networkUtils,
                                CollectionEvents collectionEvents,
                                ArticleEvents articleEvents,
                                BannerEvents bannerEvents,
                                SignalFactory signalFactory,
                                PurgeManager purgeManager,
                                AuthenticationModel authenticationModel,
                                SearchEvents searchEvents,
                                PinManager pinManager,
                                ChromeCustomization chromeCustomization) {
        // The third argument is passed as null to the superclass.
        super( context,
               collectionElement,
               null,
               distanceFromFocusElement,
               viewableElementIndex,
               isContentVisible,
               viewFactory,
               executor,
               threadUtils,
               deviceUtils,
               signalFactory );
        // Dependencies are injected from the application graph before any of the fields below are
        // used.
        MainApplication.getApplication().getApplicationGraph().inject( this );

        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;
        _collectionElement = collectionElement;
        // Both subscriptions are removed again in unloadController.
        _collectionElement.getUnversionedReference().getChangedSignal().add( _collectionCanUpdateChangeHandler );
        _authenticationModel.getChangedSignal().add( _authenticationChangedHandler );

        _distanceFromFocusElement = distanceFromFocusElement;
        // The container is inflated by the view factory. Pull-to-refresh exists only when the
        // browse view's parent is a DpsSwipeRefreshView, and otherwise _swipeRefreshView stays
        // null.
        _containerView = viewFactory.createBrowseView( context.getActivity() );
        _browseView = (BrowseView) _containerView.findViewById( R.id.browse_view );
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            // Showing or hiding the refresh indicator toggles the pill. A completed pull queues
            // the forced update on the executor.
            _swipeRefreshView.setOnRefreshListener( new DpsSwipeRefreshView.OnDpsRefreshListener() {

                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    _executor.execute( _forceUpdateCollectionRunnable );
                }
            });
            ChromeStyleDescriptor updatePillStyle = _chromeCustomization.getStyleDescriptorFor( ChromeViewType.UPDATE_PILL_STYLE );
            // Spinner colours are applied only when the style defines both primary and secondary
            // colours. The background colour is applied on its own.
            if (updatePillStyle != null) {
                if (updatePillStyle.primaryColor != null && updatePillStyle.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors( updatePillStyle.primaryColor, updatePillStyle.secondaryColor );
                }
                if (updatePillStyle.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor( updatePillStyle.backgroundColor );
                }
            }
        } else {
            _swipeRefreshView = null;
        }
        _backgroundImage = (ImageView) _containerView.findViewById( R.id.browse_view_background );

        // The layout manager receives this controller so it can report finished layout passes back
        // through onLayoutManagerLayoutChildrenFinished.
        _layoutManager = new BrowseViewLayoutManager( _threadUtils,
                                                       executor,
                                                       _networkUtils,
                                                       _collectionEvents,
                                                       _articleEvents,
                                                       _bannerEvents,
                                                       this,
                                                       _chromeCustomization );
        _browseView.setLayoutManager( _layoutManager );

        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void signalData) {
                // Fragment start and stop only change focus for the controller whose distance is
                // zero.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add( _fragmentStartedHandler );
        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void ignored) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add( _fragmentStoppedHandler );
        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void signalData) {
                // After a flip the insets are recomputed by passing a null dimension and the
                // current viewable index.
                setMaxDimensions( null, getViewableElementIndex() );
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add( _deviceFlippedHandler );

        // Top-level elements also listen for publication and drawer collection changes, using
        // handlers held by the superclass.
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().add( _publicationCanUpdateChangeHandler );
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add( _tlcCanUpdateChangeHandler );
        }

        // The reference is asked to update with false before its content element is read for the
        // first swap.
        collectionElement.getUnversionedReference().update( false );
        // The first swap passes true, so an update of the collection is queued in the background
        // right after it.
        swapCollection( (FilteredCollection) collectionElement.getContentElement(), true );
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Returns false and does nothing when the target is the collection already shown, and this
     * includes null to null. Otherwise the new collection gets a purge blocker before the old
     * one's blocker is removed, the pin manager sees both collections, the content is set on the
     * UI thread, and a background task waits for the ready latch before hiding the splash. It
     * returns true.
     */
    private boolean swapCollection(FilteredCollection collectionToSwapTo, boolean updateCollectionAfterSwap) {
        if (collectionToSwapTo == _collection) {
            DpsLog.v( DpsLogCategory.BROWSE_VIEW, "Not swapping collections. Collections are the same. %s", collectionToSwapTo != null ? collectionToSwapTo.getId() : null );
            return false;
        }
        if (collectionToSwapTo != null) {
            _purgeManager.registerPurgeBlocker( collectionToSwapTo, this, false );
        }
        if (_collection != null && collectionToSwapTo != null) {
            _pinManager.pinUpdatedCollectionIfNecessary( _collectionElement, _collection, collectionToSwapTo );
        }
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker( _collection, this, false, true );
        }

        DpsLog.d( DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for collection \"%s\"",
                                _browseView.hashCode(), _collection == null ? null : _collection.getName(), collectionToSwapTo == null ? null : collectionToSwapTo.getName() );
        _collection = collectionToSwapTo;

        if (_swipeRefreshView != null) {
            // Pull-to-refresh scrolling is turned off for search collections.
            _swipeRefreshView.setScrollEnabled( !_collection.isSearch() );
        }

        _threadUtils.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The splash is shown only when the collection is not distilled for this activity.
                if (!_collection.isDistilled( _collectionContext.getActivity() )) {
                    showSplashScreen( false );
                }
                setContentElement( _collection );
            }
        });
        _executor.execute( new Runnable() {
            @Override
            public void run() {
                try {
                    _browseView.getReadyLatch().await();
                } catch (InterruptedException e) {
                    DpsLog.e( DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch" );
                }
                DpsLog.i( DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName( _collection ) );
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.timeStamp( "BROWSEVIEW_RENDER","BrowseView rendered " + DpsLog.getName( _collection ) + PerformanceLogger.ENTITY_ID + _collection.getEntityId() );
                }

                // The pill is updated only after the ready latch opens, so it reflects the new
                // collection once the view is ready.
                updateUpdatePill();
                _threadUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        hideSplashScreen( SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE );
                    }
                } );
            }
        } );
        // Raising the flag before queuing makes sure the runnable's getAndSet finds it set and
        // runs the update.
        if (updateCollectionAfterSwap) {
            _needsCollectionUpdate.set( true );
            _backgroundExecutor.execute( _updateCollectionRunnable );
        }
        return true;
    }

    @Override
    protected boolean needsUpdatePill() {
        // The pill shows only when an update can be applied and the refresh indicator is not
        // visible, so the two never appear together.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // if the latestVersion of _collectionElement is distinct from the currentVersion,
        // we need to put the Update Pill up to point to the new collection
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill tappedView) {
        // The reference is updated and the flag raised before the superclass handles the tap, so
        // the runnable queued afterwards finds a pending update.
        _collectionElement.getUnversionedReference().update( true );
        _needsCollectionUpdate.set( true );
        super.onUpdatePillTapped( tappedView );
        _executor.execute( _updateCollectionRunnable ); // Force the update to really happen here
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState newPulse) {

    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    boolean hasFinishedDownloading() {
        // A null list means no layout pass has been counted, so it reports false. An empty list
        // reports true.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Loading counts as finished once a matrix has been accepted and an adapter is attached to
        // the browse view.
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean prevent) {
        // The deferred matrix is replayed only when prevention switches from on to off. Example: a
        // matrix arrives while prevented, so the flag is set; a later call with false while
        // preventBefore is true clears the flag and runs the runnable on the calling thread, after
        // the super call.
        boolean preventBefore = _preventContentLoading;
        super.setPreventContentLoading(prevent);
        if (_needsToSetMatrix && preventBefore && !prevent) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Must run on the main thread. A null matrix, the same matrix again, or a destroyed controller
     * leaves everything unchanged. Otherwise it builds the adapter, applies the layout's
     * background colour, loads any background image in the background, and reports that loading is
     * finished.
     */
    private void cardMatrixReady(CardMatrix cardMatrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException( "View creation must be done on the main thread." );
        }
        if (cardMatrix != null && cardMatrix != _cardMatrix) {
            if (!_isDestroyed) {
                _cardMatrix = cardMatrix;
                DpsLog.v(DpsLogCategory.BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) for %s %s", _browseView.hashCode(), _collection.getClass().getSimpleName(), _collection.getEntityId());
                CardAdapter adapter = new CardAdapter( cardMatrix, _collectionContext, _collectionElement, _collection, _threadUtils, _viewFactory );
                _browseView.setAdapter( adapter );
                // An empty matrix has no card views to wait for, so the pending list is created
                // empty and completion of downloading is signalled at once.
                if (_cardMatrix.getCount() == 0) {
                    _pendingCardViewDownloads = new ArrayList<>();
                    checkIfDoneDownloadingInitialCardViews();
                }
                Layout layout = _collection.getLayout();
                _containerView.setBackgroundColor( layout.getBackgroundColor() );
                if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
                    _executor.execute( new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The main URL is sized to the max dimensions scaled by the
                                // device's image size percent. The default-size URL is kept as a
                                // fallback only when it differs from the main one, and otherwise
                                // the fallback is null.
                                String backgroundUrl = _settingsService.createDeliveryUrl( _collection.getSelfHref(),
                                                                                           _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width, _maxDimension.height, _deviceUtils.getImageSizePercent()));
                                DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, backgroundUrl);
                                String backupUrl = _settingsService.createDeliveryUrl( _collection.getSelfHref(), _collection.getDynamicBackgroundHref().getDefaultHref() );
                                final String backgroundUrlOriginal = backupUrl.equals( backgroundUrl ) ? null : backupUrl;
                                _threadUtils.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {

                                        // The image view is made visible before the destroyed
                                        // check, and no Glide request is started for an activity
                                        // that has already been destroyed.
                                        _backgroundImage.setVisibility( View.VISIBLE );
                                        Activity activity = _collectionContext.getActivity();
                                        if( activity.isDestroyed() ){
                                            return;
                                        }
                                        DrawableRequestBuilder<DpsGlideUrl> builder = Glide.with( activity )
                                                .load( new DpsGlideUrl(_collection, null, backgroundUrl, backgroundUrlOriginal) );
                                        builder.centerCrop();
                                        builder.crossFade();
                                        // SOURCE caches the downloaded source data on disk rather
                                        // than resized versions.
                                        builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                                        builder.into( _backgroundImage );
                                    }
                                } );
                            } catch (IOException e) {
                                DpsLog.e( DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url" );
                            }
                        }
                    } );
                }

                // Reported right after the adapter is set. The background image loads on its own
                // and may finish later.
                onFinishedLoading();
            }
        }
    }

    /**
     * Blocking, so it must not run on the main thread. A shell collection is first refreshed or
     * checked for updates and waited on. The element's content is then swapped in, and if it turns
     * out to be unchanged, the pill is updated, an update check may run, and either the paywall or
     * the cards are shown. A null collection only raises the retry flag.
     */
    private void updateCollection(boolean updateCollectionAfterSwap) {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException( "This is a blocking method. Call from the background." );
        }
        if (_collection != null) {
            if (_collection.isShell()) {
                final Operation operation;
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                // A shell uses an update check when auto-update is forced or should be tried, and
                // otherwise a plain refresh. In both cases the splash follows the operation's
                // progress.
                if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Checking for a collection update. force=%b, try=%b, %s", unversionedReference.shouldForceAutoUpdate(), unversionedReference.shouldTryAutoUpdate(), _collection.getId());
                    operation = unversionedReference.checkForUpdate();
                } else {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Collection is a shell. Refreshing collection. %s", _collection.getId());
                    operation = _collection.refresh();
                }
                try {
                    _threadUtils.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation( operation, null);
                        }
                    } );
                    operation.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }
                // Example: a refresh that fails with a ModelObjectException clears the retry flag
                // so it is not tried again, while any other failure sets the flag so the next
                // focus change queues the runnable again.
                if (!operation.getState().equals( OperationState.COMPLETED )) {
                    // Retry later unless the failure was a ModelObjectException
                    _needsCollectionUpdate.set( !(operation.getThrowable() instanceof ModelObjectException) );
                    return;
                }
                _justRefreshedCollection.set( true );
            }
            // A successful swap hands display over to swapCollection and skips the branch below,
            // which only runs when the content element is still the collection on screen.
            if (!swapCollection( (FilteredCollection) _collectionElement.getContentElement(), updateCollectionAfterSwap )) {
                updateUpdatePill();
                // getAndSet both reads and clears the flag, so only the pass right after a shell
                // refresh skips this check.
                if (!_justRefreshedCollection.getAndSet( false )) {
                    // Waits for a check when auto-update is forced, or when it should be tried and
                    // the device is online.
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation operation = _collectionElement.getUnversionedReference().checkForUpdate();
                            _threadUtils.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation( operation, null );
                                }
                            } );
                            operation.waitForCompletion();
                            // A failed check returns early with the retry flag set only when
                            // auto-update is forced. Otherwise it falls through and shows the
                            // current content.
                            if (!operation.getState().equals( OperationState.COMPLETED )) {
                                if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set( true );
                                    return;
                                }
                            } else {
                                // On success the new content is swapped in with false, so no
                                // further update is queued.
                                swapCollection( (FilteredCollection) _collectionElement.getContentElement(), false );
                            }
                        } catch (Exception e) {
                            DpsLog.w( DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection" );
                        }
                    } else if (updateCollectionAfterSwap && !_justRefreshedCollection.getAndSet( false )) {
                        // Starts a check without waiting for it. Any new version arrives later
                        // through the reference's changed signal.
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }
                // A collection that is not visible to the reader gets the paywall. Otherwise the
                // cards are built from its matrix on the UI thread.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            showPaywall();
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread( _cardMatrixReadyRunnable );
                }
            }
        } else {
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
        super.setMaxDimensions(maxDimension, viewableElementIndex);
        final CollectionActivity activity = _collectionContext.getActivity();

        final ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();

        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;

        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT ||
            (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON && _collection.isSearch())) {
            topMargin = _deviceUtils.getActionBarHeight( activity );
            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {
            switch (_deviceUtils.getSoftNavigationBarPosition( activity )) {
                case BOTTOM:
                    bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity( activity );
                    break;
                case RIGHT:
                    rightPadding = _deviceUtils.getSoftNavigationBarWidthInActivity( activity );
                    break;
                case LEFT:
                    leftPadding = _deviceUtils.getSoftNavigationBarWidthInActivity( activity );
                    break;
                default:
                    break;
            }
        }

        // The layout is changed only when an inset differs from the stored value. The margins are
        // written into the existing layout params, and the padding sets only the left and right
        // sides.
        if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightPadding != _rightPadding || leftPadding != _leftPadding) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams refreshLayoutLayoutParams = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;
            refreshLayoutLayoutParams.topMargin = topMargin;
            refreshLayoutLayoutParams.bottomMargin = bottomMargin;
            swipeRefreshLayout.setPadding( leftPadding, 0, rightPadding, 0 );
        }

    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement, boolean collectionIsOnTop) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, collectionIsOnTop);
        boolean shouldCheckForUpdate = false;
        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity()) {
            if (_distanceFromFocusElement != distanceFromFocusCollectionElement) {
                if (distanceFromFocusCollectionElement == 0) {
                    onFocusFromLateralStackNavigation();
                    shouldCheckForUpdate = true;
                } else if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        }

        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        if (shouldCheckForUpdate) {
            _executor.execute( _checkForCollectionUpdateRunnable );
        }
        if (_needsCollectionUpdate.get()) {
            _executor.execute( _updateCollectionRunnable );
        }
    }

    @Override
    public void unloadController() {
        super.unloadController();
        _collectionElement.getUnversionedReference().getChangedSignal().remove( _collectionCanUpdateChangeHandler );
        _authenticationModel.getChangedSignal().remove( _authenticationChangedHandler );
        _collectionContext.getFragment().getStartedSignal().remove( _fragmentStartedHandler );
        _collectionContext.getFragment().getStoppedSignal().remove( _fragmentStoppedHandler );
        _collectionContext.getActivity().getDeviceFlippedSignal().remove( _deviceFlippedHandler );

        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().remove( _publicationCanUpdateChangeHandler );
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove( _tlcCanUpdateChangeHandler );
        }
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker( _collection, this, false, true );
        }
        if (_browseView != null) {
            _browseView.unload();
        }
    }

    private void onFocusFromBottomActivity() {
        // Used by the constructor, where the collection was just swapped in, so no outdated check
        // or update check is done here.
        onFocus();
    }

    private void onFocusFromTopActivity() {
        // Returning from a higher activity first swaps in any newer current version, then focuses,
        // then checks for an update in the background.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute( _checkForCollectionUpdateRunnable );
    }

    private void onFocusFromLateralStackNavigation() {
        // Same steps as returning from a higher activity, used when focus moves sideways within
        // the stack.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute( _checkForCollectionUpdateRunnable );
    }

    private void onFocus() {
        // The view and the layout manager are both told about focus, and analytics are queued. The
        // analytics runnable blocks until the view is ready.
        _browseView.setIsOnFocus( true );
        BrowseViewLayoutManager layoutManager = (BrowseViewLayoutManager) _browseView.getLayoutManager();
        layoutManager.onFocus();

        _executor.execute( _trackAnalyticsRunnable );
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus( false );
        BrowseViewLayoutManager layoutManager = (BrowseViewLayoutManager) _browseView.getLayoutManager();
        layoutManager.onUnfocus();
    }

    private void swapCollectionIfReferenceIsOutdated() {
        // Shows the reference's current version if it differs from the one on screen. After a
        // successful swap the cards are rebuilt on the UI thread, since the swap passes false and
        // queues no update.
        final FilteredCollection currentCollection = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
        if (currentCollection != _collection && swapCollection( currentCollection, false )) {
            _threadUtils.runOnUiThread( _cardMatrixReadyRunnable );
        }
    }

    public void onLayoutManagerLayoutChildrenFinished() {
        // Must run on the main thread. Only the first call builds the pending list from the
        // CardView children, and every call dispatches the finished-layout signal.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException( "This method is not thread safe. Call from main thread." );
        }
        if (_pendingCardViewDownloads == null) {
            final int childCount = _layoutManager.getChildCount();
            _pendingCardViewDownloads = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt( i );
                // Example: with three card children, one already downloaded, the list ends with
                // two entries; each later onDownloadDone removes one, and the last removal reports
                // that downloading is finished.
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewDownloads.add( cardView );
                    cardView.setCardViewListener( new CardView.CardViewListener() {
                        @Override
                        public void onDownloadDone() {
                            // Locks the controller, which is the same lock as the synchronized
                            // check method and the block below.
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewDownloads.remove( cardView );
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    } );
                    if (cardView.isDownloadDone()) {
                        synchronized (this) {
                            _pendingCardViewDownloads.remove( cardView );
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                }
            }
            // Covers a layout with no CardView children, where the list stays empty and nothing
            // else would report completion.
            checkIfDoneDownloadingInitialCardViews();
        }
        _finishedLayoutSignal.dispatch( this );
    }

    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        // Calls onFinishedDownloading every time it runs with an empty list, whether or not it was
        // called before.
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            onFinishedDownloading();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds the layout manager's state under its own key, creating a bundle if the superclass
        // returned null.
        Bundle bundle = super.onSaveInstanceState();
        if (_layoutManager != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putParcelable( "browse_view_layout_state", _layoutManager.saveInstanceState() );
        }
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)", hashCode(), bundle.hashCode());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // The superclass restores first. A null bundle is allowed and leaves the layout manager's
        // state unchanged.
        super.onRestoreInstanceState(bundle);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)", hashCode(), bundle == null ? 0 : bundle.hashCode());
        if (_layoutManager != null && bundle != null) {
            Parcelable state = bundle.getParcelable( "browse_view_layout_state" );
            _layoutManager.restoreInstanceState( state );
        }
    }
}
