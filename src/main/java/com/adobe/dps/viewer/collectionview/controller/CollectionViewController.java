/*
 * Drives one collection screen. From a LoadAt request it works out which collection, publication
 * and drawer collection to show, runs background refresh, update and load-at work through a set of
 * need flags, and then builds a horizontally paged scroll view with one child controller per
 * viewable element. updateDisplayIfNecessary is the step function that the constructor, the signal
 * handlers and the runnables call again and again. It returns true while work is still pending and
 * false once the display is settled, a paywall took its place, or the controller is destroyed.
 * Scroll position changes come from the scroll position manager's signal and are handled on the ui
 * thread. updateContentLifecycleWindows then hands out window locations outward from the focus
 * element and sets lifecycle states within memory estimates. Static flags shared by every instance
 * mean the entitlement fetch is requested only once.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.collectionview.paywall.PaywallView;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.view.CollectionView;
import com.adobe.dps.viewer.collectionview.view.SplashScreenView;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.adobe.dps.viewer.operation.update.PublicationUpdateCheckOperation;
import com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DpsIterator;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Registers itself as the scroll view's listener so that user scrolling reaches onScrollChanged.
 * From there it is pushed back into the scroll position manager, which then calls
 * handleScrollPositionChange through the position signal.
 */
public class CollectionViewController implements ScrollView2D.ScrollListener {

    // State
    private CollectionView _collectionView;

    private CollectionActivity _activity;
    private CollectionFragment _fragment;

    /**
     * Maps each content element id to that child controller's saved Bundle. Entries are applied
     * and removed one at a time by _childControllerFinishedLayoutHandler, and the field returns to
     * null once the last entry is used.
     */
    private Bundle _elementControllersSavedState = null;
    /**
     * Child controllers keyed by their index in the current scroll position's viewable element
     * list. Each controller's view has been added to _scrollView, and the keys are rebuilt in
     * handleScrollPositionChange whenever that list changes.
     */
    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<AbstractEntityViewController>();

    /**
     * Created lazily in updateDisplayIfNecessary once the model objects are resolved. Many methods
     * treat null here as meaning setup has not finished yet.
     */
    private CollectionContext _collectionContext;

    private HudViewController _hudViewController;

    private final SplashScreenView _splashScreenView;

    /**
     * Focus entity name kept across instance state. After setup, if it differs from the current
     * focus name, it replaces the scroll position once and is then cleared.
     */
    private String _scrollPositionSavedState = null;

    /**
     * Set by onDestroy. After that, updateDisplayIfNecessary does nothing and returns false.
     */
    private boolean _isControllerDestroyed = false;

    /**
     * Read from the focus element's collection when the scroll view is built. When false, the
     * lifecycle pass starts with every location disabled except the centre in-view location.
     */
    private boolean _isHorizontalNavigationEnabled = true;

    /**
     * These injected fields are filled by the application graph inject call at the start of the
     * constructor, so nothing may use them before that call.
     */
    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    OperationManager _operationManager;

    @Inject
    ApplicationDownloadManager _applicationDownloadManager;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    PinManager _pinManager;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PeekabooManager _peekabooManager;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    DpsCordovaWebViewFactory _webViewFactory;

    @Inject
    CollectionViewUtils _collectionViewUtils;

    /**
     * Bound for _controllerAtWindowLocation and for the memory loops. Index i always stands for
     * WindowLocation.values()[i], which is the location's ordinal.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    /**
     * Viewable indexes that the previous handleImmediateVisibilityChange call marked as
     * immediately visible. They are compared against the new left-to-right range to find
     * controllers that must turn visibility off.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    /**
     * Operation whose progress the splash screen shows. It is only replaced through the
     * synchronized setPendingOperation, which also moves the removal handler.
     */
    private Operation _pendingOperation = null;

    private ScrollView2D _scrollView = null;

    /**
     * Static, so they are shared by every controller instance. Once the first instance queues
     * _initialApplicationLevelRunnable it is not queued again, and every updateDisplayIfNecessary
     * call returns true until that runnable sets the completed flag.
     */
    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    private static boolean _hasInitialApplicationRunnableCompleted = false;

    /**
     * Paywall state saved or restored before the paywall view exists. showPaywall applies it once
     * and then clears it.
     */
    private Parcelable _paywallViewSavedState = null;
    private PaywallView _paywallView = null;

    /**
     * Size of the collection view taken from its first onSizeChanged; later sizes that differ are
     * ignored. Every element page is this wide, and _priorMaxDimension records the size last
     * applied by layoutArticleCollectionScrollView.
     */
    private Dimension _maxDimension = null;
    private Dimension _priorMaxDimension = null;

    /**
     * Only "scrollPosition" changes matter here. They are reposted to the ui thread because
     * handleScrollPositionChange touches views.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScrollPositionChange(change);
                    }
                });
            }
        }
    };

    /**
     * Runs when the pending operation is removed, and setPendingOperation also calls it directly
     * after registering. An operation that has already finished therefore clears itself at once,
     * and Java monitors are reentrant, so the nested synchronized setPendingOperation(null) does
     * not block.
     */
    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> value) {
            if (value.isDone())
                setPendingOperation(null);

            // Only a COMPLETED operation invalidates the lifecycle windows; failed or cancelled
            // ones only clear the pending slot.
            if (value.getState() == OperationState.COMPLETED)
                _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> value) {
            NetworkInfo oldNetworkInfo = (NetworkInfo) value.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo) value.getNewValue();

            // Only the change from offline to online fires. Old info that is null or disconnected,
            // followed by connected new info, invalidates the windows; a change from connected to
            // connected does nothing.
            if ((oldNetworkInfo == null || !oldNetworkInfo.isConnected())
                    && newNetworkInfo != null && newNetworkInfo.isConnected()) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> value) {
            for (PropertyChange<AuthenticationModel> change : value) {
                // Only a sign-in, where isSignedIn becomes true, starts the visibility check on
                // the executor. A sign-out is ignored, and a batch that contains several sign-in
                // changes queues one check for each.
                if ("isSignedIn".equals(change.getPropertyName()) && (Boolean) change.getNewValue()) {
                    _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> value) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : value) {
                // Each currentVersion change in the batch posts one window and scroll update to
                // the ui thread.
                if (change.getPropertyName().equals("currentVersion")) {
                    // The current version may be stale. Update the windows.
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }
            }
        }
    };


    /**
     * Looks up the current focus entity again in fresh chunk data and republishes the position.
     * Inside this anonymous class, this refers to the runnable and not the controller, so
     * handleScrollPositionChange sees an outside caller and scrolls the view to the focus without
     * animation.
     */
    private final Runnable _updateWindowsAndScrollPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // Reload the current chunk and look up the focus entity again, in case the layout or scroll position has changed.
            CollectionScrollPosition currentPosition = null;
            // Each missing level (context, collection, leading chunk) only logs, and it leaves
            // currentPosition null so the final step logs instead of publishing.
            CollectionContext context = getCollectionContext();
            if (context != null) {
                Collection collection = context.getCollection();
                if (collection != null) {
                    ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                    if (leadingChunk != null) {
                        // The manager returns a position for _scrollPosition's focus entity name,
                        // looked up in the element list it is given. The leading chunk's viewable
                        // elements are tried first.
                        currentPosition = context.getScrollPositionManager().getUpdatedScrollPositionWithFocusEntityName(
                                _scrollPosition,
                                leadingChunk,
                                leadingChunk.getViewableElements());
                        Iterator<ISignalingPagedChunk> chunkIt = context.getCollection().getChunks().getChunks().iterator();
                        // If the leading chunk did not contain the focus name, every chunk's
                        // viewable elements are tried in turn until the names match or the chunks
                        // run out. Objects.equals lets a null focus name compare without throwing.
                        while (!Objects.equals(currentPosition.getFocusEntityName(), _scrollPosition.getFocusEntityName()) && chunkIt.hasNext()) {
                            currentPosition = context.getScrollPositionManager().getUpdatedScrollPositionWithFocusEntityName(
                                    _scrollPosition,
                                    context.getCollection().getLeadingChunk(),
                                    chunkIt.next().getViewableElements());
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.MODEL, "Leading chunk is null in _updateWindowsAndScrollPositionRunnable");
                    }
                } else {
                    DpsLog.e(DpsLogCategory.MODEL, "Collection is null in _updateWindowsAndScrollPositionRunnable");
                }
            } else {
                DpsLog.e(DpsLogCategory.MODEL, "CollectionContext is null in _updateWindowsAndScrollPositionRunnable");
            }
            if (currentPosition != null) {
                context.getScrollPositionManager().setScrollPosition(currentPosition,
                        new NavigationController.ScrollDescriptor(this, false), true, true);
            } else {
                DpsLog.e(DpsLogCategory.MODEL, "newPosition is null in _updateWindowsAndScrollPositionRunnable");
            }
        }
    };

    /**
     * Wraps the no-argument updateDisplayIfNecessary so that handlers running off the ui thread
     * can post it.
     */
    private final Runnable _updateDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            CollectionViewController.this.updateDisplayIfNecessary();
        }
    };

    /**
     * Latest position received from the scroll position manager; null until the context exists. It
     * is read by background runnables as well as the ui thread.
     */
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * Starts true, but the constructor overwrites it. The runnable sets it back to true on any
     * failure, so the next updateDisplayIfNecessary queues the check again.
     */
    private final AtomicBoolean _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    private final Runnable _updatePublicationAndTLC = new Runnable() {
        @Override
        public void run() {
            try {
                PublicationUpdateCheckOperation publicationCheck;

                CollectionElement drawerCollectionElement = null;
                // The publication and drawer element are read under the controller lock because
                // other background steps replace them.
                synchronized (CollectionViewController.this) {
                    _publication =  MainApplication.getPublication();
                    drawerCollectionElement = _drawerCollectionElement;
                }

                UnversionedReference<Publication> publicationReference = _publication;
                // A shell publication has not been fetched yet, so there is nothing to check. The
                // drawer collection is checked only after the publication check has finished.
                if (!publicationReference.getCurrent().isShell()) {
                    // Try to download any latest updates to the TLC or Publication.
                    publicationCheck = (PublicationUpdateCheckOperation)publicationReference.checkForUpdate();
                    publicationCheck.waitForCompletion();

                    drawerCollectionElement.getUnversionedReference().checkForUpdate(true, false)
                            .waitForCompletion();
                }
            } catch (Exception e) {
                _needsPublicationAndTLCUpdate.set(true);

                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    private volatile boolean _isLoadingMoreElementsPrevious = false;
    /**
     * The volatile flag is set on the calling side before the runnable is queued and cleared in
     * finally even when loading fails. This keeps at most one previous-page load in flight.
     */
    private final Runnable _loadMoreElementsPrevious = new Runnable() {
        @Override
        public void run() {
            try {
                // Loads the page before the current scroll position's chunk and blocks this
                // executor thread until it finishes. Failures are dropped, and a later
                // updateDisplayIfNecessary may request the load again.
                Operation loadResult =
                        getCollection().loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
                loadResult.waitForCompletion();
            } catch (Exception e) {
                // Swallow
            } finally {
                _isLoadingMoreElementsPrevious = false;
            }
        }
    };

    private volatile boolean _isLoadingMoreElementsNext = false;
    /**
     * Mirror of the previous-page loader for the next page, with its own flag, so that a forward
     * load and a backward load can run at the same time.
     */
    private final Runnable _loadMoreElementsNext = new Runnable() {
        @Override
        public void run() {
            try {
                Operation loadResult =
                        getCollection().loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
                loadResult.waitForCompletion();
            } catch (Exception e) {
                // Swallow
            } finally {
                _isLoadingMoreElementsNext = false;
            }
        }
    };

    // Refresh is for when we have no data to show
    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    /**
     * The step flags are set by the constructor and handleLoadAtTarget and consumed by
     * _initialControllerRunnable with getAndSet(false). A step that fails sets its own flag and
     * _needsInitialControllerRunnable back to true, so a later updateDisplayIfNecessary queues the
     * runnable again and it starts at that step.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsSharedResourceUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsPublicationRefreshOrAutoUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    /**
     * True from the moment updateDisplayIfNecessary queues the runnable until its finally block
     * runs. While true, updateDisplayIfNecessary returns true without doing anything else.
     */
    private volatile boolean  _isInitialControllerRunnablePending = false;

    /**
     * Runs the blocking model steps in a fixed order on the executor: publication refresh or auto
     * update, collection refresh, collection update, load-at resolution, shared resource check.
     * The order matters because each later step reads the _collectionElement that the earlier ones
     * may have replaced.
     */
    private final Runnable _initialControllerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // refreshPublicationOrAutoUpdate may set _collectionElement to the top level
                // content, which the collection refresh below then reads.
                if (_needsPublicationRefreshOrAutoUpdate.getAndSet(false)) {
                    if (!refreshPublicationOrAutoUpdate()) {
                        _needsPublicationRefreshOrAutoUpdate.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }

                if (_needsCollectionRefresh.getAndSet(false)) {
                    // We only want to refresh if there is nothing to show.
                    if (!refreshCollection()) {
                        _needsCollectionRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }

                // An update that fails but is not forced is dropped and its flag stays cleared. A
                // forced update blocks every later step until it succeeds.
                if (_needsCollectionUpdate.getAndSet(false)) {
                    // Update if the collection should auto update.
                    if (!updateCollection()) {
                        // The update may have failed, but the old Collection still exists,
                        // so continue unless the update is forced.
                        if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            _needsCollectionUpdate.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return;
                        }
                    }
                }

                // Only the find-element, local-cache and get-entity types need a background
                // lookup. Any other type is marked SUCCESS without touching _loadAtTarget.
                if (_needsLoadAtRefresh.getAndSet(false)) {
                    LoadAt.Type actionType = _loadAt.getType();
                    if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == actionType
                            || LoadAt.Type.LOAD_VIA_LOCAL_CACHE == actionType
                            || LoadAt.Type.LOAD_VIA_GET_ENTITY == actionType) {
                        // Resolve the load-at target before the first display.
                        LoadAt.Target target = _loadAt.getParentTarget() != null ? _loadAt.getParentTarget() : _loadAt.getChildTarget();
                        LoadAtTarget loadAtTarget = new LoadAtTarget(actionType, target);
                        _loadAtStatus = handleLoadAtTarget(loadAtTarget);
                        // NOT_FOUND or FAILED re-arms the step and resets the HUD on the ui
                        // thread. SUCCESS or RESTRICTED moves on to the shared resource check.
                        if (LoadAtStatus.SUCCESS == _loadAtStatus || LoadAtStatus.RESTRICTED == _loadAtStatus) {
                            // We're good to go. Fall through.
                        } else {
                            _needsLoadAtRefresh.set(true);
                            _needsInitialControllerRunnable.set(true);

                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (_loadAt.getChildTarget() != null && _loadAt.getChildTarget().type == LoadAt.TargetType.ARTICLE) {
                                        // We are loading to an article, so the HUD should be hidden in case
                                        // the article is visible.
                                        _hudViewController.hide(false);
                                    }
                                    // The target could not be loaded. Reset the drawer toggle and the HUD focus.
                                    _activity.updateDrawerToggle(null);
                                    _hudViewController.setFocusContent(null, null);
                                }
                            });
                            return;
                        }
                    } else {
                        _loadAtStatus = LoadAtStatus.SUCCESS;
                    }

                }

                // The check runs its operation bucket synchronously on this thread. Any exception
                // is dropped, and the flag is not re-armed, so this step runs at most once per
                // successful pass.
                if (_needsSharedResourceUpdate.getAndSet(false)) {
                    try {
                        Collection collection = (Collection)getCollectionElement().getContentElement();
                        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates in the collection controller. %s", collection.getName());
                        _operationFactory.createCollectionSharedResourceUpdateCheckOperationBucket(collection).run();
                    } catch (Exception e) {
                        // Shared resource check failures are ignored.
                    }
                }

                // Reached only after every flagged step succeeded. It tells the memory manager
                // that the windows are stale now that the model objects may have changed.
                _memoryManager.onLifecycleWindowsInvalidated();

            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e ,"Unhandled failure while updating.");

                // something unexpected occurred. Request the initial runnable again to get here again.
                _needsInitialControllerRunnable.set(true);
                return;
            }
            finally {
                // Cleared on every exit, including the early returns, so that
                // updateDisplayIfNecessary can queue the runnable again.
                _isInitialControllerRunnablePending = false;
            }
        }
    };

    private final Runnable _updateCollectionVisibilityIfNecessaryRunnable = new Runnable() {
        @Override
        public void run() {
            // The ui work below runs only when the visibility check actually completed. When no
            // check was needed, or the check failed, the splash screen is left as it is.
            if (updateCollectionVisibilityIfNecessary()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the paywall only when it is visible and no longer needed. In
                        // either case the splash screen is faded out afterwards.
                        if (_paywallView != null && _paywallView.getVisibility() != View.GONE && !shouldShowPaywall()) {
                            // If the paywall is visible but should not be now, hide it.
                            hidePaywall();

                            // If we no longer should show the paywall, we may be trying to show cached content. Perform a check
                            // on the state of the controller/display.
                            if (!updateDisplayIfNecessary()) {
                                // Nothing is pending, so hide the splash screen.
                                _splashScreenView.setVisibility(View.GONE);
                            }
                        }
                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                    }
                });
            }

        }
    };

    // This may be used across threads but must be reset on the ui thread
    private boolean _needsLifecycleWindowUpdate = false;

    // This should always be accessed on the end user thread
    private boolean _isFragmentStopped = false;

    private boolean _isFragmentAdded = true;

    /**
     * Registered on the memory manager's reserved-memory and out-of-memory signals. Once setup is
     * done it reruns the lifecycle pass directly, which requires these signals to be dispatched on
     * the ui thread because updateContentLifecycleWindows throws on any other thread; before setup
     * it posts a display update instead.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            if (_collectionContext != null && _scrollView != null) {
                updateContentLifecycleWindows(_scrollPosition);
            } else {
                _threadUtils.runOnUiThread(_updateDisplayRunnable);
            }
        }
    };

    private final AtomicBoolean _needsProjectInfoRefresh = new AtomicBoolean(true);
    /**
     * An IOException re-arms _needsProjectInfoRefresh so that a later updateDisplayIfNecessary
     * queues the refresh again. onResume also queues it directly.
     */
    private final Runnable _refreshProjectInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.refreshProjectInfo();
            } catch (IOException ioe) {
                _needsProjectInfoRefresh.set(true);

                DpsLog.e(DpsLogCategory.ENTITLEMENT, ioe, "Project info refresh failed");
            }
        }
    };

    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    /**
     * Clears the cached offers, then refreshes them for the current collection and waits. It calls
     * getCollection, so the context must already exist; both callers only queue it after the
     * context has been created.
     */
    private final Runnable _refreshOffersRunnable = new Runnable() {
        @Override
        public void run() {
            _entitlementService.clearOffers();
            Collection collection = getCollection();
            Operation refreshOffers = collection.refreshOffers();

            try {
                refreshOffers.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.OFFERS, e);
            }

            // The operation state, not the caught exception, decides whether to retry: only FAILED
            // re-arms the flag.
            if (refreshOffers.getState() == OperationState.FAILED) {
                _needsOffersRefresh.set(true);

                DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId() );
            }
        }
    };

    /**
     * Static, so a restore is requested only once across every controller instance. An IOException
     * re-arms it, while an EntitlementException is only logged.
     */
    private final static AtomicBoolean _needsRestorePurchases = new AtomicBoolean(true);
    private final Runnable _restorePurchasesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _entitlementService.restorePurchases();
            } catch (IOException ioe) {
                _needsRestorePurchases.set(true);

                DpsLog.e(DpsLogCategory.ENTITLEMENT, ioe, "Restore purchases failed");
            } catch (EntitlementException eie) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, eie, "Restore purchases failed");
            }
        }
    };

    /**
     * Model references that background steps replace. Some reads and writes go through
     * synchronized(this) so that the ui thread sees the replaced values.
     */
    private CollectionElement _collectionElement;
    private UnversionedReference<Publication> _publication;
    private CollectionElement _drawerCollectionElement;

    /**
     * Window locations not yet assigned during a lifecycle pass. The same object is reset at the
     * start of each pass.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Owner of each window location during the current pass, indexed by ordinal. A location
     * claimed twice throws IllegalStateException.
     */
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new
            AbstractEntityViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Returns the cached controller at this viewable index, or creates one, gives its view the
     * index as its id, sizes it to _maxDimension and adds it to the scroll view. Callers pass the
     * signed distance from focus as flattenedIndex. Reuse refreshes only the position and the
     * loading-prevention flag, not immediateVisibility.
     */
    private final AbstractEntityViewController getCollectionElementsController(
                                    CollectionElement collectionElement,
                                    int index,
                                    int flattenedIndex,
                                    boolean immediateVisibility,
                                    boolean preventLoadingUntilFocusElementFinished) {
        AbstractEntityViewController controller = _collectionElementsControllers.get(index);
        if (controller == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, collectionElement.getId());
            controller = _controllerFactory.createEntityViewController(_collectionContext, collectionElement, flattenedIndex, index, immediateVisibility, preventLoadingUntilFocusElementFinished);
            controller.getView().setId(index);
            controller.setMaxDimensions(_maxDimension, index);
            _scrollView.addView(controller.getView());

            controller.updateFlattenedArticlePosition(flattenedIndex);

            _collectionElementsControllers.put(index, controller);
        } else {
            controller.updateFlattenedArticlePosition(flattenedIndex);
            controller.setPreventContentLoading(preventLoadingUntilFocusElementFinished);
        }
        return controller;
    }

    /**
     * Moves the removal handler from the old operation to the new one. It then dispatches the
     * handler once so an already finished operation is cleared at once, and shows the operation on
     * the splash screen. Passing null only detaches the old one.
     */
    private synchronized void setPendingOperation(final Operation value) {
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }

        _pendingOperation = value;

        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);

            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setOperation(value, null);
                }
            });
        }
    }

    /**
     * Relays out only when the size differs from the last one applied, or on the first call. It
     * resets scaling, centres the scroll view, sizes the scrollable content by page width and
     * element count, and gives each existing child the new maximum size.
     */
    private void layoutArticleCollectionScrollView(int width, int height, List<CollectionElement> viewableElements) {
        if (_priorMaxDimension == null || !(_priorMaxDimension.width == width && _priorMaxDimension.height ==  height)) {
            _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, width, height), true);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            _scrollView.setLayoutParams(params);
            _scrollView.setDimensionsOfScrollableContent(
                    ScrollView2D.SnappingType.HORIZONTAL_ONLY, width, viewableElements.size(), height, 1.0f, true);
            for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(width, height), _collectionElementsControllers.keyAt(i));
            }
        }

        // Recorded even when unchanged, so a repeat call with the same size skips all layout work.
        _priorMaxDimension = new Dimension(width, height);
    }

    /**
     * Applies a new scroll position from the manager. It moves controllers to their new indexes
     * when the element list changed, updates immediate visibility, reacts to a new focus, and
     * finally scrolls the view when the change came from somewhere else.
     */
    private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {
        if (_scrollView == null) {
            // The scroll view has not been created yet.
            return;
        }

        CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition)change.getOldValue();
        _scrollPosition = (CollectionScrollPosition)change.getNewValue();

        // Compares list references, not contents, so a new list instance with the same elements
        // still rebuilds the index mapping.
        if (oldScrollPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
            _scrollView.setDimensionsOfScrollableContent(
                    ScrollView2D.SnappingType.HORIZONTAL_ONLY, _maxDimension.width, _scrollPosition.getViewableElements().size(), _maxDimension.height, 1.0f, true);

            // We made it here. Now we have to adjust the indexes to match the new chunk.
            SparseArray<AbstractEntityViewController> oldIndexToControllerMapping = _collectionElementsControllers.clone();
            _collectionElementsControllers.clear();

            for (int index = 0; index < oldIndexToControllerMapping.size(); index++) {
                int controllerIndex = oldIndexToControllerMapping.keyAt(index);
                AbstractEntityViewController controller = oldIndexToControllerMapping.valueAt(index);
                CollectionElement collectionElement = controller.getCollectionElement();

                String elementName = collectionElement.getContentElement().getName();
                int viewableElementIndex = _scrollPosition.getViewablePosition(elementName);
                // The position returns -1 when the name is not in the new list; such a controller
                // is unloaded and its view removed.
                if (viewableElementIndex == -1) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.", elementName);
                    controller.unloadController();

                    if (collectionElement != null) {
                        collectionElement.setReady(false);
                    }

                    _scrollView.removeView(controller.getView());
                } else {
                    if (viewableElementIndex != controllerIndex) {
                        // We need to update the window size for proper sizing of the article.
                        controller.setMaxDimensions(_maxDimension, viewableElementIndex);
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s", controllerIndex, viewableElementIndex, elementName);
                    }

                    _collectionElementsControllers.put(viewableElementIndex, controller);
                }
            }

            _collectionContext.getCollectionDownloadManager().updateDownloadPriority();
            if (oldScrollPosition.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                // Keep the same offset within the page at the new left index.
                int scrollX = _scrollView.getScrollX() % (_maxDimension.width);
                int xPosition = _scrollPosition.getLeftIndex() * _maxDimension.width + scrollX;
                _scrollView.scrollToScaledPosition(xPosition, 0, false, false);
            }
        }

        // A change to either edge of the visible range refreshes which controllers are immediately
        // visible.
        if (oldScrollPosition.getLeftIndex() != _scrollPosition.getLeftIndex() ||
                oldScrollPosition.getRightIndex() != _scrollPosition.getRightIndex()) {
            handleImmediateVisibilityChange(_scrollPosition);
        }

        // On a focus change it passes both the old and the new position, without preferring the
        // next chunk, so paging below follows the direction the focus moved.
        if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
            _mediaManager.onFocusEntityChanged();
            _memoryManager.onLifecycleWindowsInvalidated();
            updateDisplayIfNecessary(oldScrollPosition, _scrollPosition, false);
        }

        // Determine if we need to animate to the news position, or if we are here because of an animation
        NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) change.getOrigin();
        // If the scroll position change originated from the scrollView or its viewOnScrollChanged listener, don't scroll in response
        if (scrollDescriptor.caller != this && scrollDescriptor.caller != _collectionContext.getScrollPositionManager()) {
            // Stop any scroll animations. This may mean we cancel our current scroll, but we'll be setting to a new scroll position
            _scrollView.finishAnimation();
            scrollToCurrentPosition(scrollDescriptor.animate);
        }
    }

    // Take a long pass to load all elements that are close to the user. Focus
    // gets priority.
    private void updateContentLifecycleWindows(CollectionScrollPosition scrollPosition) {
        // Hands window locations outward from the focus element, higher indexes first, until none
        // remain. It unloads controllers that received no location, and then assigns lifecycle
        // states, with everything from the first location whose memory estimate does not fit set
        // to FAR. It only runs on the ui thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException(
                    "Must update content windows on the ui thread");
        }

        if (scrollPosition == null) {
            // Wait for actual layout to occur.
            return;
        }

        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).updateContentLifecycleWindows(%s)", hashCode(), scrollPosition);

        // While a memory pass is running, the request is only recorded. The end of this method
        // reads the flag and runs one more pass.
        if (_memoryManager.isMemoryPassActive()) {
            // Pick up the request on the next pass.
            _needsLifecycleWindowUpdate = true;
            return;
        }

        List<CollectionElement> collectionElements = scrollPosition.getViewableElements();
        if (collectionElements.isEmpty()) {
            // Further scroll position updates will trigger this again.
            return;
        }

        _memoryManager.startMemoryPass();

        // With horizontal navigation on, every location starts enabled. With it off, only the
        // centre in-view location is left after the vertical slice is consumed, so neighbours
        // normally receive nothing.
        if (_isHorizontalNavigationEnabled) {
            _remainingWindowSize.setLocationsToInitialValues();
        } else {
            _remainingWindowSize.setLocationsToDisabled();
            _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            _remainingWindowSize.consumeVerticalSlice();
        }

        // Reset all window locations.
        for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
            _controllerAtWindowLocation[i] = null;
        }

        // Starts as every existing controller; each index reached below is removed. Whatever is
        // left at the end is unloaded.
        final SparseArray<AbstractEntityViewController> toRemove = _collectionElementsControllers.clone();
        final SparseArray<AbstractEntityViewController> focusedElementsControllers = new SparseArray<AbstractEntityViewController>();

        int focusIndex = scrollPosition.getFocusIndex();

        CollectionElement focusArticle = scrollPosition.getViewableElements().get(focusIndex);
        // The focus controller is fetched first, with immediate visibility and loading allowed, so
        // it loads before its neighbours. If it has not finished, its finished-loading signal
        // later lets the others load.
        AbstractEntityViewController focusArticleController = getCollectionElementsController(focusArticle, focusIndex, 0, true, false);
        boolean isFocusArticleLoaded = focusArticleController.hasFinishedLoading();
        if (!isFocusArticleLoaded) {
            focusArticleController.getFinishedLoadingSignal().add(_focusControllerFinishedLoadingHandler);
        }

        // Traverse outward from the focus element, higher indexes first.

        DpsIterator<CollectionElement> filteredCollectionElements = new DpsIterator<CollectionElement>(collectionElements, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

        // Smallest and largest indexes visited so far. The stop rules use them to tell whether one
        // side has run out of elements.
        int minIndex = focusIndex;
        int maxIndex = focusIndex;


        while (filteredCollectionElements.hasNext()) {
            int index = filteredCollectionElements.getIndexOfNextItem();
            if (index > focusIndex) {
                maxIndex = index;
            } else if (index < focusIndex) {
                minIndex = index;
            }

            CollectionElement collectionElement = filteredCollectionElements.next();

            // Skip elements on a side that has no window locations left.
            if ((index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) ||
                    (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                continue;
            }

            AbstractEntityViewController controller;
            int distanceFromFocus = index - focusIndex;

            // Get the controller for this entity

            if (distanceFromFocus == 0) {
                controller = focusArticleController;
            } else {
                // Neighbours are blocked from loading while the focus is still loading. The focus
                // handler is removed in case this controller was subscribed when it was the focus
                // earlier.
                controller = getCollectionElementsController(collectionElement, index, distanceFromFocus, distanceFromFocus == 0, !isFocusArticleLoaded);
                // Only the focus controller reports its finished loading.
                controller.getFinishedLoadingSignal().remove(_focusControllerFinishedLoadingHandler);
            }

            // While saved child state waits and the fragment is added, each controller gets a
            // one-shot hook that restores its state after its first layout.
            if (_isFragmentAdded && _elementControllersSavedState != null) {
                // This is lazily rebinded on the first layout call.
                controller.getFinishedLayoutSignal().addOnce(_childControllerFinishedLayoutHandler);
            }

            // Remove it from the remove list
            toRemove.remove(index);

            // Now we find out how many window size's we can actually give to this item.
            WindowSize potentialWindowSize = controller.getWindowSize();

            // The focus takes every remaining enabled location plus IN_VIEW. Right neighbours copy
            // only the remaining right-side locations, and left neighbours only the left-side
            // ones.
            if (index == focusIndex) {
                potentialWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                potentialWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            } else if (index > focusIndex) {
                potentialWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            } else {
                potentialWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }

            controller.updateWindowSize(potentialWindowSize);

            // Removes what was just granted from the remaining set, so no later controller can
            // claim the same location.
            _remainingWindowSize.disableFrom(potentialWindowSize);

            // Record which controller owns each window location.
            for(WindowLocation location : WindowLocation.values()) {
                if (potentialWindowSize.get(location)) {
                    int i = location.ordinal();
                    if (_controllerAtWindowLocation[i] != null) {
                        throw new IllegalStateException("CollectionElements controller was not null at location " + location);
                    }
                    _controllerAtWindowLocation[i] = controller;

                    // Only controllers that received at least one location are recorded. These are
                    // the ones told about the pass and given their distance from focus below.
                    focusedElementsControllers.put(index, controller);
                }
            }

            // Stop rules: the focus stops the walk when nothing is left. A side that is full stops
            // it only when the other side also has no room or has no elements left. With focus 0,
            // minIndex stays 0, so the walk ends as soon as the right side fills.
            if (index == focusIndex) {
                // If there's nothing more we can fit, then we have to bail
                if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                    break;
                }
            } else if (index > focusIndex) {

                // The rules are if we no longer have space on this side, this side is full.
                // However there's an edge where we can't fill up to the right of our end if
                // we don't have any content remaining to the left. If we still have content
                // and we no longer have space on this side, we bail.
                if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                        (minIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {

                    // There's no more room on this side, and it's either all used up, or we
                    // fail to fill up the other side. Either way, we're done.
                    break;
                }
            } else {
                // The rules are if we no longer have space on this side, this side is full, so break.
                // However there's an edge here that we CANNOT fill up to the left of our start if
                // all remaining content is already to the right. So we break on no space,
                // if we also have something still.
                if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                        (maxIndex >= (collectionElements.size()-1) || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
                    // There's no more room on this side, and it's either all used up, or we
                    // fail to fill up the other side. Either way, we're done.
                    break;
                }
            }
        }

        // Remove all controllers that are off screen.
        for (int i = 0; i < toRemove.size(); i++) {
            int index = toRemove.keyAt(i);

            AbstractEntityViewController controller = toRemove.get(index);

            controller.unloadController();

            CollectionElement collectionElement = controller.getCollectionElement();
            if (collectionElement != null) {
                collectionElement.setReady(false);
            }

            _scrollView.removeView(controller.getView());
            _collectionElementsControllers.remove(index);
        }

        // Inform all elements that a memory pass will occur.
        for (int i = 0; i < focusedElementsControllers.size(); i++) {
            AbstractEntityViewController controller = focusedElementsControllers.valueAt(i);
            controller.onLifecycleUpdateStarting();
        }

        // Refresh the distance from the focus element of all elements
        for (int i = 0; i < focusedElementsControllers.size(); i++) {
            AbstractEntityViewController controller = focusedElementsControllers.valueAt(i);

            int index = focusedElementsControllers.keyAt(i);
            int distanceFromFocus = index - focusIndex;
            // The distance is signed: index 2 with focus 4 gives -2. Every controller other than
            // the focus is reset to its default article scale.
            controller.setDistanceFromFocusCollectionElement(distanceFromFocus, distanceFromFocus == 0);

            if (distanceFromFocus != 0)
                controller.setArticleScaleToDefault();
        }

        // Defaults to the array length, meaning nothing is FAR. Estimates are added in ordinal
        // order, and the first location that does not fit makes it and every later location FAR,
        // even ones that would still fit.
        int farIndex = WINDOW_LOCATION_LENGTH;

        // We start far as soon as we can't fit anymore memory
        for (int i = 0; i < WINDOW_LOCATION_LENGTH; i++) {
            AbstractEntityViewController bestGuessController = _controllerAtWindowLocation[i];
            if (bestGuessController == null)
                continue;

            if (!bestGuessController.addMemoryEstimate(WindowLocation.values()[i])) {

                DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);

                farIndex = i;
                break;
            }
        }
        // All far articles get far
        for (int i = farIndex; i < WINDOW_LOCATION_LENGTH; i++) {
            AbstractEntityViewController bestGuessController = _controllerAtWindowLocation[i];

            if (bestGuessController == null) {
                continue;
            }
            // A controller that owns several locations receives one setContentLifecycle call for
            // each location it owns.
            bestGuessController.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
            bestGuessController.setFragmentAdded(_isFragmentAdded);
        }

        // All other articles get placed into their window position
        for (int i = 0; i < farIndex; i++) {
            AbstractEntityViewController bestGuessController = _controllerAtWindowLocation[i];
            if (bestGuessController == null) {
                continue;
            }
            bestGuessController.setContentLifecycle(WindowLocation.values()[i], WindowLocation.values()[i].getLifecycleState());
            bestGuessController.setFragmentAdded(_isFragmentAdded);
        }

        // The pass ends before the rerun check, so the recursive call below is not deferred again
        // by isMemoryPassActive.
        _memoryManager.endMemoryPass();

        if (_needsLifecycleWindowUpdate) {
            _needsLifecycleWindowUpdate = false;

            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");

            // Reruns with the latest _scrollPosition rather than the parameter, because the
            // position may have changed during the pass.
            updateContentLifecycleWindows(_scrollPosition);
        }
    }

    /*
     * Make sure that all currently visible articles are set to visible.
     */
    private void handleImmediateVisibilityChange(
            CollectionScrollPosition scrollPosition) {
        // Marks every index from left to right, inclusive, as immediately visible, creating
        // controllers as needed, and turns visibility off for indexes shown last time but outside
        // the new range. Example: last {3, 4}, new range 4 to 5 gives 5 on and 3 off.
        Set<Integer> leftElements = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        int focusIndex = scrollPosition.getFocusIndex();

        if(scrollPosition.getViewableElements().isEmpty())
        {
            DpsLog.w(DpsLogCategory.MODEL, "viewableElements is empty in handleImmediateVisibilityChange");
            return;
        }

        CollectionElement focusArticle = scrollPosition.getViewableElements().get(focusIndex);
        AbstractEntityViewController focusArticleController = getCollectionElementsController(focusArticle, focusIndex, 0, true, false);
        // Neighbours here are blocked until the focus has finished downloading, whereas the
        // lifecycle pass waits for it to finish loading.
        boolean isFocusArticleLoaded = focusArticleController.hasFinishedDownloading();

        for (int i = scrollPosition.getLeftIndex(); i <= scrollPosition.getRightIndex(); i++) {
            AbstractEntityViewController controller = i == focusIndex ? focusArticleController : getCollectionElementsController(
                            scrollPosition.getViewableElements().get(i),
                            i,
                            i - scrollPosition.getFocusIndex(),
                            true,
                            !isFocusArticleLoaded);
            controller.setImmediateVisibility(true);
            leftElements.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // Find any element that are no longer visible. The above loop would
        // remove the visible ones, leaving the list with the removed ones.
        Iterator<Integer> it = leftElements.iterator();
        // Indexes whose controller has already been removed from the map are skipped.
        while(it.hasNext()) {
            int index = it.next();
            AbstractEntityViewController controller = _collectionElementsControllers
                    .get(index);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        // Turns the viewport's left and right page indexes into a new position. The focus moves
        // only when the viewport has left the current focus page: with focus 2, pages 3 to 4 give
        // focus 3 and pages 0 to 1 give focus 1, while pages 2 to 3 keep focus 2.
        if (_collectionContext != null) {
            int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

            int currentFocusIndex = _scrollPosition.getFocusIndex();
            if (left >= currentFocusIndex && right > currentFocusIndex) {
                currentFocusIndex = left;
            } else if (left < currentFocusIndex && right <= currentFocusIndex) {
                currentFocusIndex = right;
            }

            CollectionElement focusElement = _scrollPosition.getElementAtViewableIndex(currentFocusIndex);

            // An index outside the viewable list is only logged, and the new position then carries
            // a null focus name.
            if (focusElement == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", currentFocusIndex);
            }

            CollectionScrollPosition newPosition = new CollectionScrollPosition(
                    left,
                    right,
                    currentFocusIndex,
                    focusElement == null ? null :
                            focusElement.getContentElement().getName(),
                            _scrollPosition.getChunk(),
                            _scrollPosition.getViewableElements());
            // Published with this controller as the caller, so handleScrollPositionChange does not
            // scroll the view back against the user.
            _collectionContext.getScrollPositionManager()
                    .setScrollPosition(newPosition,
                            new NavigationController.ScrollDescriptor(this, false), false,
                            false);
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction direction, ScrollView2D.Direction currentSnappingDirection) {
    }

    /*
     * Internal Methods
     */

    /**
     * Notifies the controller that the activity transition has completed.
     */
    public void setActivityTransitionCompleted() {
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * Injects dependencies first, resolves the model objects and need flags from the LoadAt type,
     * subscribes to size, memory and network changes, and ends with a synchronous
     * updateDisplayIfNecessary. A null activity throws IllegalArgumentException.
     */
    CollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment fragment, CollectionView collectionView, LoadAt loadAt) {
        if (activity == null) {
            throw new IllegalArgumentException ("Activity must not be null.");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _collectionView = collectionView;
        _loadAt = loadAt;

        _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) for %s", hashCode(), _collectionElement != null ? _collectionElement.getContentElement().getEntityId() : "");

        _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);

        _splashScreenView = (SplashScreenView)_collectionView.findViewById(R.id.content_view_splash_screen);
        // The first reported size becomes _maxDimension and invalidates the windows. A later,
        // different size is logged and ignored, and the same size again does nothing, so the page
        // size is fixed for this controller's life.
        _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                if (_maxDimension != null && (_maxDimension.width != width || _maxDimension.height != height)) {
                    DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) Resized. Ignoring resize. Likely a result of the device being forced into another orientation. old dimensions: %dx%d, new dimensions: %dx%d",
                            CollectionViewController.this.hashCode(), _maxDimension.width, _maxDimension.height, width, height);

                    return;
                } else if (_maxDimension == null) {
                    _maxDimension = new Dimension(width, height);

                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        });

        _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
        _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);

        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        // For element-id loads, the publication and drawer defaults are filled only when a
        // collection element was found. Sideloading and server loads use the collection itself as
        // the drawer; search loads use the top level content; lookup types defer everything to the
        // background runnable.
        switch (_loadAt.getType()) {
            case LOAD_VIA_ELEMENT_ID_DIRECT:
            case LOAD_VIA_ELEMENT_ID_INDIRECT: {
                if (_collectionElement!=null) {
                    if (_publication == null) {
                        _publication = MainApplication.getPublication();
                    }

                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            }
            case LOAD_VIA_SIDELOADING:
            case LOAD_VIA_PHONEGAP_SERVER: {
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _collectionElement;

                break;
            }
            case LOAD_VIA_TOP_LEVEL_CONTENT: {
                _publication = MainApplication.getPublication();

                // The publication reference is updated before the auto-update checks so that they
                // see its current version. A shell, or one needing an update, defers both
                // publication and collection to the background steps.
                _publication.update(false);
                if (_publication.getCurrent().isShell() || _publication.shouldTryAutoUpdate() || _publication.shouldForceAutoUpdate()) {
                    _needsPublicationRefreshOrAutoUpdate.set(true);

                    // Kick off a refresh operation now that will pick up if we need to download.
                    _needsCollectionRefresh.set(true);
                } else {
                    _collectionElement = _publication.getCurrent().getTopLevelContent();

                    CollectionElement collectionElement = _collectionElement;
                    if (collectionElement != null && collectionElement.canUpdate()) {
                        _collectionElement.getUnversionedReference().update(true);
                    }

                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _collectionElement;
                    }
                }

                // The top level content is intended to be brought to
                // the first element on the first load, but not subsequent loads
                if (!_hasInitialApplicationRunnableBeenRequested) {
                    CollectionElement resettable = _collectionElement;
                    if (resettable != null) {
                        resettable.resetScrollPosition();
                    }
                }

                break;
            }
            case LOAD_VIA_SEARCH:
            case LOAD_VIA_SEARCH_RESULT:{
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();

                break;
            }
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
            case LOAD_VIA_LOCAL_CACHE: {
                // The target is resolved in the initial controller runnable.
                _needsLoadAtRefresh.set(true);

                break;
            }
        }

        // If need be, kick off a publication/tlc update.
        CollectionElement tlc = _collectionElement;
        // The background publication and top-level check runs only when no foreground publication
        // refresh is pending and the shown collection is itself the top-level collection.
        _needsPublicationAndTLCUpdate.set(
                !_needsPublicationRefreshOrAutoUpdate.get() &&
                        _publication != null && tlc != null && tlc.isTopLevelCollection());

        CollectionElement collectionElement = _collectionElement;
        if (collectionElement != null && !collectionElement.getContentElement().isShell()) {
            Collection collection = (Collection) _collectionElement.getContentElement();
            // A fetched collection whose leading chunk is empty is forced to auto update, so
            // _needsCollectionUpdate below becomes true even when offline.
            if (collection.getLeadingChunk().totalSize() == 0) {
                _collectionElement.getUnversionedReference().setForceAutoUpdate(true);
            }
        }

        // Setup the need's flags
        boolean isNetworkAvailable = _networkUtils.isOnline();
        // Shared resources are checked only when online, and a refresh is needed when the element
        // is missing or still a shell. An update is needed when forced, or when due and online.
        _needsSharedResourceUpdate.set(isNetworkAvailable);
        collectionElement = _collectionElement;
        _needsCollectionRefresh.set(collectionElement == null || collectionElement.getContentElement().isShell());
        collectionElement = _collectionElement;
        _needsCollectionUpdate.set((collectionElement != null) &&
                ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && isNetworkAvailable)
                        || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()));
        // The background runnable is needed when any step flag is set.
        _needsInitialControllerRunnable.set(_needsCollectionRefresh.get() || _needsCollectionUpdate.get()
                || _needsPublicationRefreshOrAutoUpdate.get() || _needsLoadAtRefresh.get()
                || _needsSharedResourceUpdate.get());

        // If we can handle the model synchronously, do so.
        if (!updateDisplayIfNecessary()) {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    /**
     * @see {@link Fragment#onResume()}
     */
    public void onResume() {
        // The auth handler is added on every resume and removed in onStop. The rest runs only
        // after a stop, since _isFragmentStopped starts false, and it queues the visibility,
        // project info, offers, publication and shared resource checks again and re-adds the
        // memory handler that onStop removed.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Deep stopped must be true in order to resume
        if (_isFragmentStopped) {

            _isFragmentStopped = false;

            _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
            _executor.execute(_refreshProjectInfoRunnable);

            if (_collectionContext != null) {
                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
                // Reload to reset the current chunk, except for sideloaded content.
                if (!_collectionContext.getCollection().isSideloaded()){
                    // Sideloaded collections keep their current chunk; every other collection
                    // reloads its windows and looks up the focus entity again.
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }

                _executor.execute(_refreshOffersRunnable);
                _executor.execute(_updatePublicationAndTLC);

                Collection collection = _collectionContext.getCollection();
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection, new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);
            }

            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * @see {@link Fragment#onStop()}
     */
    public void onStop() {
        // The out-of-memory and network handlers stay attached until onDestroy; only the
        // reserved-memory, authentication and reference handlers are detached here.
        _isFragmentStopped = true;

        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);

        CollectionElement collectionElement = _collectionElement;
        if (collectionElement != null) {
            collectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
        }

        if (_collectionContext != null && _collectionContext.getCollectionElement() != null) {
            // Saves the collection element's state on a background thread while the screen is
            // stopped.
            _collectionContext.getCollectionElement().backgroundPersist();
        }

        _entitlementService.clearNonEntitlements();
    }

    /**
     * Releases the signal handlers, unloads all child controllers and removes the views.
     */
    public void onDestroy() {
        // Sets the destroyed flag first, so any later updateDisplayIfNecessary does nothing. It
        // then detaches the remaining handlers, destroys the context, unloads every child
        // controller and removes the scroll and paywall views.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onDestroy", Integer.valueOf(hashCode()));

        _isControllerDestroyed = true;

        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);

        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);

        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }

        // The clone is iterated so that entries can be removed from the live map inside the loop.
        final SparseArray<AbstractEntityViewController> toRemove = _collectionElementsControllers.clone();
        for (int i = 0; i < toRemove.size(); i++) {
            int index = toRemove.keyAt(i);
            AbstractEntityViewController controller = toRemove.get(index);
            controller.unloadController();
            _scrollView.removeView(controller.getView());
            _collectionElementsControllers.remove(index);
        }
        toRemove.clear();

        if (_scrollView != null) {
            _collectionView.removeView(_scrollView);
        }

        if (_paywallView != null) {
            _collectionView.removeView(_paywallView);
        }
    }

    /**
     * Synchronized so background steps and the ui thread see the element that refresh and load-at
     * steps last assigned.
     */
    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public synchronized CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Dereferences the context, so it throws until the context has been created.
     */
    private synchronized Collection getCollection() {
        return _collectionContext.getCollection();
    }

    /**
     * Set whether the fragment ({@link CollectionFragment}) is currently added on the activity. This is needed because saving and restoring the instance state
     * will not let us know if the fragment is currently visible. Therefore, the fragment will inform the controller as such.
     *
     * @param value
     */
    public void setFragmentAdded(boolean value) {
        // Only a change to not-added reruns the lifecycle pass, so child controllers learn at once
        // that the fragment is gone. Becoming added waits for the next pass.
        boolean lifecycleDirty = _isFragmentAdded != value;

        _isFragmentAdded = value;

        if (lifecycleDirty && !_isFragmentAdded) {
            if (_collectionContext != null && _scrollView != null) {
                updateContentLifecycleWindows(_scrollPosition);
            }
        }
    }

    /**
     * Child states are keyed by content element id, and the scroll position is saved only as its
     * focus entity name. When there are no child controllers, a restored bundle that was never
     * used is saved again as it is.
     */
    public void onSaveInstanceState(Bundle outState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onSaveInstanceState(%x)", Integer.valueOf(hashCode()), outState.hashCode());

        if (_collectionElementsControllers.size() > 0) {
            _elementControllersSavedState = new Bundle();
            for(int i = 0; i < _collectionElementsControllers.size(); i++) {
                AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);

                Bundle bundle = controller.onSaveInstanceState();
                if (bundle != null) {
                    _elementControllersSavedState.putParcelable(
                            controller.getContentElement().getId(),
                            bundle);
                }
            }
        }
        if (_elementControllersSavedState != null) {
            outState.putBundle("element_controllers_saved_state",
                    _elementControllersSavedState);
        }

        if (_scrollPosition != null) {
            _scrollPositionSavedState = _scrollPosition.getFocusEntityName();
        }
        if (_scrollPositionSavedState != null) {
            outState.putString("scroll_position_saved_state",
                    _scrollPositionSavedState);
        }

        if (_paywallView != null) {
            _paywallViewSavedState = _paywallView.onSaveInstanceState();
        }

        if (_paywallViewSavedState != null) {
            outState.putParcelable("paywall_view_saved_state",
                    _paywallViewSavedState);
        }
    }

    /**
     * Only stores the values. They are applied later: child states after each child's first
     * layout, the focus name in updateDisplayIfNecessary, and the paywall state in showPaywall.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onRestoreInstanceState(%x)", Integer.valueOf(hashCode()), Integer.valueOf(savedInstanceState != null ? savedInstanceState.hashCode() : 0));

        if (savedInstanceState != null) {
            _elementControllersSavedState = savedInstanceState
                    .getBundle("element_controllers_saved_state");
            _scrollPositionSavedState = savedInstanceState
                    .getString("scroll_position_saved_state");
            _paywallViewSavedState = savedInstanceState.getParcelable("paywall_view_saved_state");
        }
    }

    // Restores a child controller's saved state after its first layout
    private final Signal.Handler<AbstractEntityViewController> _childControllerFinishedLayoutHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(
                AbstractEntityViewController childController) {
            // Passes null to the child when its id has no entry. The saved focus name is cleared
            // on every dispatch, whether or not a child state was found.
            if (_elementControllersSavedState != null) {
                String articleId = childController.getContentElement().getId();
                Bundle savedState = _elementControllersSavedState
                        .getParcelable(articleId);
                childController.onRestoreInstanceState(savedState);
                _elementControllersSavedState.remove(articleId);
                if (_elementControllersSavedState.isEmpty()) {
                    _elementControllersSavedState = null;
                }
            }

            _scrollPositionSavedState = null;
        }
    };

    private final Signal.Handler<AbstractEntityViewController> _focusControllerFinishedLoadingHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(
                final AbstractEntityViewController finishedController) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only if the finished controller is still the focus and children exist;
                    // a focus that moved away while loading is ignored.
                    if (_scrollPosition.getViewableElements().get(_scrollPosition.getFocusIndex()) ==
                            finishedController.getCollectionElement() && _collectionElementsControllers.size() != 0) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading. Notifying child controllers that they can resume downloading.");
                        List<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>();

                        int focusNewIndex = 0;
                        // SparseArray keeps keys in ascending order, so the list follows viewable
                        // order and focusNewIndex is the finished controller's place in it.
                        for(int i = 0; i < _collectionElementsControllers.size(); i++) {
                            AbstractEntityViewController entityController = _collectionElementsControllers.valueAt(i);
                            if (entityController == finishedController) {
                                focusNewIndex = controllers.size();
                            }

                            controllers.add(entityController);
                        }

                        DpsIterator<AbstractEntityViewController> controllersIterator = new DpsIterator<AbstractEntityViewController>(controllers, focusNewIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

                        while (controllersIterator.hasNext()) {
                            AbstractEntityViewController controller = controllersIterator.next();
                            // Every child is allowed to load, in outward order starting from the
                            // focus.
                            controller.setPreventContentLoading(false);
                        }

                        // Posted again so that priming the web view factory runs after the current
                        // ui work.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _webViewFactory.prime(_activity);
                            }
                        });
                    } else {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading but it is no longer the focus controller. Ignoring load done dispatch.");
                    }
                }
            });
        }
    };

    /*
     * Update Tasks
     */

    private boolean updateDisplayIfNecessary() {
       // With no old position, paging prefers loading the next chunk.
       return updateDisplayIfNecessary(null, _scrollPosition, true);
    }

    /**
     * Each gate must pass before the next: the entitlement fetch, the background model steps, the
     * model objects, the context, the paywall, then the scroll view and paging. It returns true
     * while waiting at any gate. It returns false when the display is current, a paywall was
     * shown, the controller is destroyed, or the activity will be recreated.
     */
    private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean preferNextChunkOverPreviousChunk) {
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).updateDisplayIfNecessary(%s)", Integer.valueOf(hashCode()), newPosition != null ? newPosition : "null");

        if (!_isControllerDestroyed && !_activity.shouldRecreate()) {
            // We move through all of our steps here. We cannot move to the next step until we are successful in the first step.

            if (_needsProjectInfoRefresh.getAndSet(false)) {
                _executor.execute(_refreshProjectInfoRunnable);
            }

            if (_needsRestorePurchases.getAndSet(false)) {
                _executor.execute(_restorePurchasesRunnable);
            }

            if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
                _executor.execute(_updatePublicationAndTLC);
            }

            // Every controller waits here until the shared entitlement fetch completes, and only
            // the first caller queues it.
            if (!_hasInitialApplicationRunnableCompleted) {
                // Check if we need to request the initial run
                if (!_hasInitialApplicationRunnableBeenRequested) {
                    _hasInitialApplicationRunnableBeenRequested = true;
                    _executor.execute(_initialApplicationLevelRunnable);
                }

                return true;
            }

            // Queued only when none is pending. The getAndSet consumes the request, and a failing
            // step sets it again.
            if (!_isInitialControllerRunnablePending && _needsInitialControllerRunnable.getAndSet(false)) {
                // Run the initial controller work in the background.
                _isInitialControllerRunnablePending = true;
                _executor.execute(_initialControllerRunnable);

                // We are refreshing. There's nothing else to do at this time.
                return true;
            }

            if (_isInitialControllerRunnablePending) {
                // We're waiting for a runnable to complete. Do nothing until it's set or failed.
                return true;
            }

            synchronized(this) {
                // If we have no model objects, then we can't do anything.
                // This could happen if we are waiting for a refresh.
                if (_collectionElement == null || _publication == null
                        || _drawerCollectionElement == null) {
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s", _collectionElement, _publication, _drawerCollectionElement);
                    return true;
                }
            }

            if (_collectionContext == null) {
                synchronized (this) {
                    if (_collectionElement.getContentElement() == null) {
                        throw new IllegalStateException("Cannot initialize context without a collection");
                    }
                    // Deep links are direct element-id loads, or any load whose lookup recorded a
                    // target.
                    boolean isDeepLink = _loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT || _loadAtTarget != null;
                    synchronized (this) {
                        _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController, _collectionElement, _publication, _drawerCollectionElement, _fragment, _applicationDownloadManager, isDeepLink);
                    }
                    _activity.setCollectionContext(_collectionContext);

                    if (_loadAtStatus == LoadAtStatus.SUCCESS && _loadAtTarget.target instanceof LoadAt.ArticleTarget &&
                            ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment != null) {
                        String fragmentNavUri = "navto://article/" + ((LoadAt.ArticleTarget)_loadAtTarget.target).name +
                                "#" + ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
                        _collectionContext.getNavigationController().handleNavToUri(Uri.parse(fragmentNavUri));
                    }
                }

                // Subscribes after the context exists and seeds _scrollPosition from the manager's
                // current value.
                _collectionContext.getScrollPositionManager()
                        .getPositionChangedSignal()
                        .add(_collectionScrollPositionChangeHandler);

                // Take the current position from the scroll position manager.
                _scrollPosition = _collectionContext.getScrollPositionManager().getScrollPosition();

                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
                _hudViewController.setCollectionContext(_collectionContext);

                // Pin the top level collection
                if (_collectionElement.isTopLevelCollection()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            FilteredCollection collectionContent = (FilteredCollection) _collectionElement.getContentElement();

                            _pinManager.pinCollection(_collectionElement, collectionContent, true);
                        }
                    });
                }
            }

            // Returning false here lets the constructor hide the splash screen, and the scroll
            // view is not built while the paywall shows.
            if (shouldShowPaywall()) {
                showPaywall();

                _hudViewController.setFocusContent(_collectionElement, _collectionElement.getContentElement());

                // Hide the SplashScreen
                _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

                // A paywall is not a part of the subsequent steps. Exit early.
                return false;
            }

            if (_needsOffersRefresh.getAndSet(false)) {
                _executor.execute(_refreshOffersRunnable);
            }

            // Assumption is if we are here, we have one part of at least the collection.
            if (_scrollView == null && _maxDimension != null) {
                _collectionContext.setTargetDimension(_maxDimension);
                _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
                _scrollView.addScrollListener(this);
                _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
                _scrollView.setScalingEnabled(false);
                _scrollView.setDoubletapEnabled(false);
                // Index 0 puts the scroll view at the bottom of the collection view's children,
                // beneath the splash screen and any paywall.
                _collectionView.addView(_scrollView, 0);

                // Now we can hide the splash screen
                _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());

                // Update the scroll position to show the current focus element;
                scrollToCurrentPosition(false);

                if (_scrollPosition.getViewableElements().isEmpty()) {
                    // Make sure that the HUD doesn't have a visible message in this case.
                    _hudViewController.setFocusContent(null, null);
                }

                _memoryManager.onLifecycleWindowsInvalidated();
                CollectionElement focusElement = null;
                List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                // Guards against a focus index beyond the list, for example when the list is
                // empty.
                if (viewableElements.size() > _scrollPosition.getFocusIndex()) {
                    focusElement = viewableElements.get(_scrollPosition.getFocusIndex());
                }

                if (focusElement != null) {
                    Collection collection = focusElement.getCollection();
                    if (collection != null) {
                        _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                        _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                    }
                }

            } else if (_priorMaxDimension != null) {
                // Check if our max dimension changing, so that we can resize the scroll reactively
                if (_maxDimension.width != _priorMaxDimension.width || _maxDimension.height !=  _priorMaxDimension.height) {
                    layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
                }
            }

            // A saved focus name that differs from the current one replaces the position with a
            // name-only one. The posted window update then finds that name across the chunks.
            if (_scrollPositionSavedState != null &&
                    !_scrollPositionSavedState.equals(_scrollPosition
                            .getFocusEntityName())) {
                // The focus entity was different on restore, so try to restore
                // that position instead.
                _scrollPosition = new CollectionScrollPosition(
                        _scrollPositionSavedState);
                _scrollPositionSavedState = null;
                // Apply the restored position on a later pass of the ui loop.
                _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);

            } else {
                _scrollPositionSavedState = null;

                CollectionScrollPosition scrollPositionToUse = _scrollPosition;

                // Paging is considered only while the chunk is incomplete. The buffer is half a
                // page plus one: page size 20 gives 11, so with 30 viewable elements a focus of 19
                // or more requests the next page.
                if (!scrollPositionToUse.getChunk().isComplete()) {
                    int loadBufferSize = (scrollPositionToUse.getChunk().pageSize() / 2) + 1;

                    int oldIndex = oldPosition != null ? oldPosition.getFocusIndex(): 0;
                    // Next is chosen when preferred or when the focus moved forward. Previous is
                    // chosen when the focus moved back and focus minus the buffer is below 0; for
                    // example, moving from 12 to 10 with buffer 11 loads the previous page.
                    if (!_isLoadingMoreElementsNext && (preferNextChunkOverPreviousChunk || scrollPositionToUse.getFocusIndex() > oldIndex)) {
                        boolean shouldLoadMore = scrollPositionToUse.getFocusIndex() + loadBufferSize >= scrollPositionToUse.getViewableElements().size();
                        if (shouldLoadMore) {
                            _isLoadingMoreElementsNext = true;
                            _executor.execute(_loadMoreElementsNext);
                        }
                    } else if (!_isLoadingMoreElementsPrevious && scrollPositionToUse.getFocusIndex() < oldIndex) {
                        boolean shouldLoadMore = scrollPositionToUse.getFocusIndex() - loadBufferSize < 0;
                        if (shouldLoadMore) {
                            _isLoadingMoreElementsPrevious = true;
                            _executor.execute(_loadMoreElementsPrevious);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The first call creates the paywall with a 500 ms fade-in, and later calls only make it
     * visible again. Each call refreshes its authentication state, marks the element as
     * paywall-shown and applies any saved paywall state once.
     */
    private void showPaywall() {
        if (_paywallView == null) {
            FilteredCollection collectionContent = (FilteredCollection) _collectionElement.getContentElement();
            _paywallView = _viewFactory.createPaywallView(_activity,_collectionView, _collectionElement.getCollection(), collectionContent);
            _paywallView.setTitle(collectionContent.getTitle());
            _paywallView.setAuthor(collectionContent.getAuthor());
            _paywallView.setContentElement(collectionContent);
            // Index -1 appends the paywall, so it is drawn above the scroll view and the other
            // children.
            _collectionView.addView(_paywallView, -1);

            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(500);
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setRepeatCount(0);
            fadeInAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _paywallView.clearAnimation();
                }
            });

            _paywallView.setAnimation(fadeInAnimation);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();

        // Mark the paywall as shown on the collection element.
        _collectionElement.setPaywallShown(true);

        if (_paywallViewSavedState != null) {
            _paywallView.onRestoreInstanceState(_paywallViewSavedState);
            _paywallViewSavedState = null;
        }
    }

    /**
     * Acts only on a visible paywall: an attached view hides itself through the paywall's own
     * hidePaywall, and a detached one is set to GONE directly.
     */
    private void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the executor. A shell collection is refreshed and waited on while the splash screen
     * shows progress; only a COMPLETED refresh returns true, and it makes a top-level collection
     * the drawer. A non-shell collection only fills in a missing drawer. Any exception returns
     * false so the step is retried.
     */
    private boolean refreshCollection() {
        try {
            CollectionElement collectionElement = getCollectionElement();
            Collection collection = (Collection)collectionElement.getContentElement();
            if (collection.isShell()) {
                // Fetch the collection model object and wait for it.
                Operation refreshOperation = collection.refresh();

                setPendingOperation(refreshOperation);

                refreshOperation.waitForCompletion();

                if (refreshOperation.getState().equals(OperationState.COMPLETED)) {
                    boolean isTopLevelCollection = collectionElement.isTopLevelCollection();
                    if (isTopLevelCollection) {
                        synchronized(this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }

                    return true;
                }

                // Try again
                return false;
            } else {
                // Use a top level collection as the drawer collection if none is set.
                CollectionElement drawerCollectionElement;
                synchronized(this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }

                if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
                    synchronized (this) {
                        _drawerCollectionElement = collectionElement;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");

            return false;
        }
    }

    /**
     * Blocks until the update check ends and returns true only for COMPLETED. Exceptions also
     * return false.
     */
    private boolean updateCollection() {
        try {
            Operation collectionUpdateOp = getCollectionElement()
                    .getUnversionedReference().checkForUpdate();

            setPendingOperation(collectionUpdateOp);

            collectionUpdateOp.waitForCompletion();

            return collectionUpdateOp.getState().equals(OperationState.COMPLETED);
        } catch (Exception e) {
            // Assume that the exception was from a background network error.
            // Keep trying to see if we can get the update later.
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update Collection");

            return false;
        }
    }

    /**
     * Same pattern as updateCollection, but for the server visibility check.
     */
    private boolean updateVisibility() {
        try {
            Operation collectionVisibilityCheck = getCollectionElement()
                    .getUnversionedReference().checkForVisibility();

            setPendingOperation(collectionVisibilityCheck);

            collectionVisibilityCheck.waitForCompletion();

            return collectionVisibilityCheck.getState()
                    .equals(OperationState.COMPLETED);

        } catch (Exception e) {
            // Assume that the exception was from a background network error.
            // Keep trying to see if we can get the update later.
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");

            return false;
        }
    }

    /** Determine if the collection visibility needs to be synchronized with the server.
     *
     * @return true if the visibility check completed and therefore the splash screen should be hidden
     */
    private boolean updateCollectionVisibilityIfNecessary() {
        // The splash screen is shown on the ui thread before the blocking check, and the result is
        // true only when a check ran and completed.
        boolean visibilityUpdated = false;
        boolean collectionVisibilityCheckMayNeedToBeExecuted;

        synchronized(this) {
            collectionVisibilityCheckMayNeedToBeExecuted = _collectionElement != null && _collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate();
        }

        if (collectionVisibilityCheckMayNeedToBeExecuted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show splash screen - there may be a flash of white if this is not done
                    _splashScreenView.setVisibility(View.VISIBLE);
                }
            });

            // This will only hide the splash screen if the checkForVisibility operation results in a successful check
            visibilityUpdated = this.updateVisibility();
        }

        return visibilityUpdated;
    }

    /**
     * Returns true when the publication is usable: already current, updated with top level
     * content, or a cached non-shell copy whose update is not forced. Only the first two set the
     * collection and drawer to the top level content. Any exception returns false.
     */
    private boolean refreshPublicationOrAutoUpdate() {
        try {
            synchronized (this) {
                _publication = MainApplication.getPublication();
            }
            UnversionedReference<Publication> publicationReference = _publication;

            if (!publicationReference.getCurrent().isShell() && !publicationReference.shouldTryAutoUpdate()
                    && !publicationReference.shouldForceAutoUpdate()) {
                // The publication is ready, use its top level content.
                CollectionElement tlcCollectionElement = publicationReference.getCurrent().getTopLevelContent();

                synchronized(this) {
                    _collectionElement = tlcCollectionElement;
                    _drawerCollectionElement = tlcCollectionElement;

                    return true;
                }
            }

            Operation updateOp;

            // A shell is fetched with a refresh; a cached publication that needs an update runs an
            // update check instead.
            if (publicationReference.getCurrent().isShell()) {
                // The publication has not been fetched yet.
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication refreshing for the first time.");
                updateOp = publicationReference.getCurrent().refresh();
            } else {
                // The publication needs an update check first.
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication forced to check for update first.");
                updateOp = publicationReference.checkForUpdate();
            }

            setPendingOperation(updateOp);

            updateOp.waitForCompletion();

            synchronized (this) {
                // The reference is updated after the operation so that getCurrent returns the new
                // version.
                _publication.update(false);
            }

            if (updateOp.getState().equals(OperationState.COMPLETED)
                    && _publication.getCurrent().getTopLevelContent() != null) {
                // Now that we have the publication updated, just get the top
                // level view content. The actual lifecycle will be updated on
                // the ui loop
                CollectionElement tlcCollectionElement = publicationReference.getCurrent().getTopLevelContent();

                synchronized(this) {
                    _collectionElement = tlcCollectionElement;
                    _drawerCollectionElement = tlcCollectionElement;

                    return true;
                }

            } else {
                if (publicationReference.getCurrent().isShell()) {
                    // Operation must have failed. Try again.
                    return false;
                } else {
                    // Continue with the cached publication unless an update is forced.
                    return !publicationReference.shouldForceAutoUpdate();
                }
            }
        } catch (Exception e) {
            // Assume that this is a network exception. Get what we've got until
            // we can try again.
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");

            return false;
        }
    }

    /**
     * Results of a load-at lookup. SUCCESS and RESTRICTED let the background runnable move on,
     * while NOT_FOUND and FAILED make it retry; READY is only the starting value.
     */
    private static enum LoadAtStatus {
        READY,
        PENDING,
        SUCCESS,
        NOT_FOUND,
        RESTRICTED,
        FAILED
    }

    private LoadAt _loadAt = null;

    private LoadAtTarget _loadAtTarget = null;

    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;

    /**
     * Resolves a target through a chain of lookups. A found parent collection becomes current and
     * the child is searched for inside it, and a collection that opens to the content view becomes
     * current. A failed FIND_ELEMENT retries via LOCAL_CACHE, and a LOCAL_CACHE result of
     * NOT_FOUND, or RESTRICTED for a collection, retries via GET_ENTITY. A failed GET_ENTITY
     * matches neither fallback, so the chain ends there.
     */
    private LoadAtStatus handleLoadAtTarget(LoadAtTarget currentLoadAtTarget) {
        String targetName = currentLoadAtTarget.target.name;
        _loadAtTarget = currentLoadAtTarget;
        LoadAtStatus loadStatus = doLoadAt(currentLoadAtTarget);

        if (LoadAtStatus.SUCCESS == loadStatus) {
            if (currentLoadAtTarget.target instanceof LoadAt.CollectionTarget) {

                // Update our context with the collection element if needed.
                CollectionElement topLevelElement = _collectionElement;
                CollectionElement collectionElement = getCollectionElement((Collection)topLevelElement.getContentElement(),currentLoadAtTarget);

                Collection targetCollection = (Collection)collectionElement.getContentElement();

                // Only the parent target, when a child also exists, switches collections and
                // recurses. The child is always searched with FIND_ELEMENT.
                if (currentLoadAtTarget.target == _loadAt.getParentTarget() && _loadAt.getChildTarget() != null) {
                    if (targetCollection.isShell()) {
                        loadStatus = refreshCollection(targetCollection);
                        if (LoadAtStatus.SUCCESS != loadStatus) {
                            // This is either restricted or failed.
                            return LoadAtStatus.FAILED;
                        }
                    }

                    _collectionElement = collectionElement;

                    // Update the collection before searching it for the child target.
                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline() ||_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }

                    // Try to find the article.
                    LoadAtTarget loadAtTarget = new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, _loadAt.getChildTarget());
                    return handleLoadAtTarget(loadAtTarget);
                }

                Collection.OpenTo collectionTargetOpenTo = ((LoadAt.CollectionTarget)currentLoadAtTarget.target).openTo;
                if (collectionTargetOpenTo == null) {
                    collectionTargetOpenTo = targetCollection.getOpenTo();
                }

                // A collection that opens to the content view becomes the shown collection and
                // returns without setting a scroll position. Any other collection target falls
                // through and scrolls the current collection to the target's name.
                if (collectionTargetOpenTo != null && collectionTargetOpenTo == Collection.OpenTo.CONTENT_VIEW) {
                    if (targetCollection.isShell()) {
                        loadStatus = refreshCollection(targetCollection);
                        if (LoadAtStatus.SUCCESS != loadStatus) {
                            // This is either restricted or failed.
                            return LoadAtStatus.FAILED;
                        }
                    }
                    _collectionElement = collectionElement;
                    // If we find a collection with openTo: 'contentView', we want to try to update it, but continue on if we fail.
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate()
                            && _networkUtils.isOnline())
                            || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        updateCollection();
                    }

                    return LoadAtStatus.SUCCESS;
                }
            }
        } else {

            if (shouldTryLoadViaLocalCache(currentLoadAtTarget)) {
                // Fall back to searching the local cache.
                CollectionElement collectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = collectionElement;
                }
                LoadAtTarget loadAtTarget = new LoadAtTarget(
                        LoadAt.Type.LOAD_VIA_LOCAL_CACHE,
                        currentLoadAtTarget.target);

                // Shared resources are only checked when online.
                _needsSharedResourceUpdate.set(_networkUtils.isOnline());

                return handleLoadAtTarget(loadAtTarget);

            } else if (shouldTryLoadViaGetEntity(loadStatus, currentLoadAtTarget)) {
                // If the local search failed, try explicitly asking for the
                // target via a GetEntity call.
                CollectionElement collectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = collectionElement;
                }
                LoadAtTarget loadAtTarget = new LoadAtTarget(
                        LoadAt.Type.LOAD_VIA_GET_ENTITY,
                        currentLoadAtTarget.target);

                _needsSharedResourceUpdate.set(_networkUtils.isOnline());

                return handleLoadAtTarget(loadAtTarget);

            }

        }

        // On SUCCESS or RESTRICTED, the current collection element is scrolled to the target's
        // name, with this controller as the caller.
        if (LoadAtStatus.SUCCESS == loadStatus || LoadAtStatus.RESTRICTED == loadStatus) {
            synchronized(this) {
                _collectionElement.setScrollPosition(new CollectionScrollPosition(targetName), new NavigationController.ScrollDescriptor(this, false), false);
            }
        }

        return loadStatus;
    }

    /**
     * Builds an empty, sideloaded collection that opens to the content view, using one random UUID
     * as its href, id and name so that each placeholder is distinct.
     */
    private CollectionElement createDummyCollectionElement() {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        collectionDescriptor.selfHref = UUID.randomUUID().toString();
        collectionDescriptor.entityId = collectionDescriptor.selfHref;
        collectionDescriptor.name = collectionDescriptor.entityId;
        collectionDescriptor.isSideloaded = true;

        FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
        return _entityFactory.createCollectionElementForSideloading(null, filteredCollection, 0, 0);
    }

    /**
     * Only a failed FIND_ELEMENT falls back to the local cache.
     */
    private boolean shouldTryLoadViaLocalCache (LoadAtTarget targetLoadAt) {
        return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == targetLoadAt.type;
    }

    /**
     * GetEntity is tried only when the publication has a GetEntity href, only after a local-cache
     * attempt, and only when the target was not found or was a restricted collection.
     */
    private boolean shouldTryLoadViaGetEntity(LoadAtStatus currentLoadAtStatus, LoadAtTarget loadAtTarget) {
        if (_publication.getCurrent().getGetEntityHref() == null) {
            return false;
        }

        if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != loadAtTarget.type) {
            return false;
        }

        if (LoadAtStatus.NOT_FOUND == currentLoadAtStatus) {
            return true;
        } else if  (LoadAtStatus.RESTRICTED == currentLoadAtStatus &&
                loadAtTarget.target instanceof LoadAt.CollectionTarget) {
            // Restricted collections are retried via GetEntity.
            return true;
        }

        return false;
    }

    /**
     * Shows a paywall when the element has no parent collection or a sideloaded one, and its
     * content is not visible. The content must be a FilteredCollection for the cast to succeed.
     */
    private boolean shouldShowPaywall() {
        return ((_collectionElement.getCollection() == null ||
                _collectionElement.getCollection().isSideloaded()) &&
                !((FilteredCollection)_collectionElement.getContentElement()).isVisible());
    }

    private LoadAtStatus doLoadAt(final LoadAtTarget currentLoadAtTarget) {
        final Collection topCollection = (Collection)getCollectionElement().getContentElement();

        LoadAtStatus result;

        // Runs the lookup on the current collection and waits; a wait that throws is ignored
        // because the final state decides the result. COMPLETED with the target found gives
        // SUCCESS, and COMPLETED without it gives RESTRICTED.
        Operation pendingOperation = topCollection.loadAtAsync(topCollection, currentLoadAtTarget);
        setPendingOperation(pendingOperation);

        try {
            pendingOperation.waitForCompletion();
        } catch (Exception e) {
            // Handle when complete.
        }

        if (pendingOperation.getState() == OperationState.COMPLETED) {
            CollectionElement result1 = getCollectionElement(topCollection, currentLoadAtTarget);
            if (result1 == null) {
                result = LoadAtStatus.RESTRICTED;
            } else {
                result = LoadAtStatus.SUCCESS;
            }
        } else {
            // The operation did not complete.
            Throwable throwable = pendingOperation.getThrowable();

            if (throwable instanceof DistributionException) {
                DistributionException de = (DistributionException) throwable;
                // If we got a 404, then return NOT_FOUND
                if (404 == de.getResponseCode() || ViewerExceptionCode.NOT_FOUND == de.getErrorCode()) {
                    return LoadAtStatus.NOT_FOUND;
                }
            }

            result = LoadAtStatus.FAILED;
        }

        return result;
    }

    /**
     * Searches each chunk's cloned elements for a name equal to the target's, ignoring case, where
     * the kind must also match: collection for a collection target, article for an article target.
     * A same-name entry of the other kind ends the search in that chunk only. It returns null when
     * nothing matches.
     */
    private CollectionElement getCollectionElement(Collection topCollection, LoadAtTarget currentLoadAtTarget) {
        CollectionElement result = null;

        Iterator<ISignalingPagedChunk> chunks = topCollection.getChunks().getChunks().iterator();

        while(chunks.hasNext()) {
            ISignalingPagedChunk chunk = chunks.next();
            List<CollectionElement> elements = chunk.getElementsClone();
            Iterator<CollectionElement> elementIt = elements.iterator();
            while (elementIt.hasNext()) {
                CollectionElement element = elementIt.next();
                Entity contentElement = element.getContentElement();

                String name = contentElement.getName();
                if (name.equalsIgnoreCase(currentLoadAtTarget.target.name)) {
                    // Judging by the name should allow us to not need the uuid
                    if (currentLoadAtTarget.target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) {
                        return element;
                    } else if (currentLoadAtTarget.target instanceof LoadAt.ArticleTarget && contentElement instanceof Article) {
                        return element;
                    } else {
                        // Not a match in this chunk, continue with the next one.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns SUCCESS only for a COMPLETED refresh. Interrupted or operation failures give FAILED,
     * and any other exception reaches the caller.
     */
    private LoadAtStatus refreshCollection(Collection targetCollection) {
        // Fetch the collection model object and wait for it.
        Operation refreshOperation;

        try {
            refreshOperation = targetCollection.refresh();

            setPendingOperation(refreshOperation);

            refreshOperation.waitForCompletion();

            if (refreshOperation.getState().equals(OperationState.COMPLETED)) {
                return LoadAtStatus.SUCCESS;
            }
            return LoadAtStatus.FAILED;

        } catch (InterruptedException ie) {
            // Fall through to failed.
        } catch (OperationException oe) {
            // Fall through to failed.
        }

        return LoadAtStatus.FAILED;
    }

    private void scrollToCurrentPosition(boolean animate) {
        // Each element is one max dimension width wide.
        int screenWidth = _maxDimension.width;
        // Focus 3 with a width of 1080 scrolls to x = 3240.
        int newPosition = _scrollPosition.getFocusIndex() * screenWidth;
        _scrollView.scrollToScaledPosition(newPosition, 0, animate, true);
    }

    /**
     * Fetches entitlements once for all instances, then marks the fetch completed so that
     * updateDisplayIfNecessary stops returning early, and invalidates the lifecycle windows.
     */
    private final Runnable _initialApplicationLevelRunnable = new Runnable() {
        @Override
        public void run() {

            // Fetch the entitlements.
            _entitlementService.getEntitlements();

            _hasInitialApplicationRunnableCompleted = true;

            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };
}
