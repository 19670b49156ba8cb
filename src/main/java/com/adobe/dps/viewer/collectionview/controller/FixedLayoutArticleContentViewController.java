/*
 * Shows a fixed-layout article as tile asset views and overlay views inside one ScrollView2D, and
 * loads and unloads those views as a window of tiles around the focus tile moves. The window code
 * calls updateWindowSize, then addMemoryEstimate and setContentLifecycle. getTileIndex maps each
 * window location to a tile index. Views are created lazily and then receive onInView, onNear,
 * onFar or onExitFar. Scrolling writes an ArticleScrollPosition to the collection element, and
 * _positionChangedHandler reacts to that change by repositioning and sending immediate enter and
 * exit calls. Each view is created behind a visibility blocker, which is lifted only when a
 * per-tile ContentReadyHandler reports its content fully ready. setMaxDimensions sets the scale
 * and scroll extent, and the window calls need updateWindowSize to have run first because they
 * read _windowSize.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.ContentFactory;
import com.adobe.dps.viewer.content.ContentReadyHandler;
import com.adobe.dps.viewer.content.CrossfadeView;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.OnImmediateScreenChangeListener;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.IOverlayDataStore;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.content.overlays.OverlayFactory;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Implements ScrollListener so that user scrolling updates the stored scroll position, and
 * IOverlayDataStore so that overlays can keep data here until the article loses focus.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController  implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * These fields are filled by the inject call in the constructor, so they are null before that
     * call; the inject adapter assigns them directly.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * Created in initContentViews and returned by getView. Tile assets are inserted at child index
     * 0, and overlays are inserted above them.
     */
    private ScrollView2D _scrollView = null;

    /**
     * An entry may map to null when the factory returned no view. containsKey, not a non-null
     * value, is what marks a tile as created, so such a tile is still unloaded by setTileExitFar.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<Tile, CrossfadeView>();
    /**
     * Reference counted because the same Overlay object may be placed by more than one tile; the
     * view is removed only when the last tile releases it.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
    /**
     * Holds one handler per tile from the first lifecycle call until setTileExitFar unregisters
     * it; registerReadyListeners never replaces an existing entry.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    /**
     * Tiles whose visibility blockers showContent has lifted; used to make showContent and
     * hideContent act only once per transition.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();
    /**
     * Tile indices of the last visible window seen by handleImmediateVisibilityChange, used to
     * find the tiles that have left the view.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    private final Article _article;
    private final DynamicContentContext _contentContext;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * Indexed by tile.index, so the constructor relies on the tile indices running from 0 to size
     * minus 1.
     */
    private final FixedLayoutTileHelper[] _tileStatus;
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;
    private final boolean _fillScreen;

    /**
     * 0 means this article is the focused one. unloadController sets it to Integer.MAX_VALUE so
     * that no later call can treat the article as focused.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile index covered by the window, filled in by the slice call in
     * updateWindowSize; both stay -1 until then.
     */
    private final int[] _windowTileRange = {-1, -1};

    /**
     * Overlays that have already received a lifecycle call during the current update pass, so that
     * an overlay shared between tiles is notified once per pass; cleared in
     * onLifecycleUpdateStarting and unloadAndRemoveAllTiles.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Overlays already counted by addMemoryEstimate during the current pass, so that a shared
     * overlay's memory is added only once; cleared in onLifecycleUpdateStarting.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;

    /**
     * Backs storeDataForOverlay and retrieveDataForOverlay, and is emptied by onUnfocus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    /**
     * Starts as Dimension.NULL rather than null, so the first real dimension passed to
     * setMaxDimensions fails the equals check and sets the scale.
     */
    private Dimension _maxDimension = Dimension.NULL;
    /**
     * Ratio of screen size to article size, computed in setMaxDimensions; it is passed to the
     * content and overlay factories when views are created, and views made earlier keep the old
     * value.
     */
    private float _anchorScale = 1.0f;

    public FixedLayoutArticleContentViewController(CollectionContext context, DynamicContentContext dynamicContentContext,
                                                  int distanceFromFocusArticle, boolean immediateVisibility,
                                                  SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, signalFactory);

        // The check runs after the super call, which has already received context.
        if (context == null || dynamicContentContext == null) throw new IllegalArgumentException("Context must not be null");

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = dynamicContentContext;

        _article = (Article) _contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        // The array has one slot per tile, and each helper is stored at its own tile's index.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile tile : _article.getTiles()) {
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }
        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = (_article.getLayoutPolicy() == LayoutType.HORIZONTAL);
        _distanceFromFocusArticle = distanceFromFocusArticle;
        // _visibleToUser is inherited; its starting value decides whether setImmediateVisibility
        // later sees a change.
        _visibleToUser = immediateVisibility;
        // When this preference is on, the article is scaled to the screen width and page snapping
        // is turned off.
        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);

        _previouslyLoadedOverlays = new HashSet<Overlay>();
        _previouslyEstimatedOverlays = new HashSet<Overlay>();

        // The scroll view has to exist before the position handler is registered, because that
        // handler scrolls it.
        initContentViews();

        // _positionChangedHandler is a field with an initializer, so it has already been built by
        // the time this constructor body runs, even though it is declared near the end of the
        // class.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // Assigned here because the field is final and has no initializer.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void aVoid) {
                // When the fragment starts again while this article is focused, the open and view
                // events are tracked again.
                if (_distanceFromFocusArticle == 0) {
                    FixedLayoutArticleContentViewController.this.onFocus();
                }
            }
        };

        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        if (_distanceFromFocusArticle==0){
            // Tracks the first open of an article that is created already focused.
            onFocus();
        }
   }

    private void initContentViews() {
        // The activity comes from the collection context, and the new view gets this controller as
        // its scroll listener.
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);
        // A single setting controls both pinch and double-tap zoom for raster articles.
        boolean pinchEnabled = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(pinchEnabled);
        _scrollView.setDoubletapEnabled(pinchEnabled);

        Collection collection = _contentContext.getCollectionElement().getCollection();
        // When no collection is available, the scroll view keeps its own default for horizontal
        // navigation.
        if (collection != null)
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
    }

    private ArticleScrollPosition getScrollPosition() {
        // The stored value is cast without a check, so the collection element is expected to hold
        // an ArticleScrollPosition or null.
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        if (scrollPosition == null) {
            // With no stored position, BEGINNING is used, so callers never receive null.
            scrollPosition = ArticleScrollPosition.BEGINNING;
        }
        return scrollPosition;
    }

    @Override
    public void setMaxDimensions(Dimension dim, int orientation){
        // The parent is updated even for a null or unchanged dimension; the work below runs only
        // when the dimension really changes.
        super.setMaxDimensions(dim, orientation);
        if (dim ==null)
            return;
        if (_maxDimension==null || !_maxDimension.equals(dim)) {
            _maxDimension = dim;

            Dimension articleSize = _article.getDimensions();

            // Fill screen scales to the width only, while fit uses the smaller of the two ratios.
            // For example, a 1920x1080 maximum and a 768x1024 article give 2.5 for fill and
            // min(2.5, 1.0547) = 1.0547 for fit.
            if (_fillScreen) {
                _anchorScale = (float) _maxDimension.width / (float) articleSize.width;
            } else {
                _anchorScale = Math.min(((float) _maxDimension.width / (float) articleSize.width),
                        ((float) _maxDimension.height / (float) articleSize.height));
            }

            // The scroll extent and scale have to be set before scrolling, because
            // scrollToCurrentPosition scrolls to a scaled position.
            setScrollDimensionsAndScrollBehavior(_anchorScale);
            scrollToCurrentPosition();
            // forceUpdate makes the existing distance and visibility apply again, so immediate
            // enter calls reach the tiles again after the resize.
            setDistanceFromFocusArticle(_distanceFromFocusArticle,_visibleToUser,true);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean immediateVisibility) {
        setDistanceFromFocusArticle(distance, immediateVisibility, false /* forceUpdate */);
    }

    private void setDistanceFromFocusArticle(int distance, boolean immediateVisibility, boolean forceUpdate) {
        // forceUpdate with an unchanged distance and visibility passes this check, but neither
        // focus branch below matches, so only the forced visibility update at the end runs.
        if (distance != _distanceFromFocusArticle || _visibleToUser != immediateVisibility || forceUpdate) {
            // Unfocus happens when the article leaves distance 0 or stops being visible; for
            // example, going from 0 to 1 unfocuses.
            if ((_distanceFromFocusArticle == 0 && distance != 0) || (_visibleToUser && !immediateVisibility)) {
                onUnfocus();
            }
            // Focus happens when the article reaches distance 0 from another distance or becomes
            // visible. A change that both leaves and regains focus cannot happen, because distance
            // 0 cannot be left and entered at the same time.
            if ((_distanceFromFocusArticle != distance && distance == 0) || (!_visibleToUser && immediateVisibility)) {
                onFocus();
                // notify the already created tile and overlay views that they are focused again
                for (FixedLayoutTileHelper loadInfo : _tileStatus) {
                    // Views that already exist are refocused here; views created later get onFocus
                    // in createAndPlaceTileAsset or createAndPlaceOverlay.
                    IContent tileAssetView = _assetViews.get(loadInfo.tile);
                    if (tileAssetView != null) {
                        tileAssetView.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay overlay : loadInfo.tile.overlays) {
                        OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                        if (overlayViewInfo != null && overlayViewInfo.content != null) {
                            overlayViewInfo.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
            _distanceFromFocusArticle = distance;
        }
        // This runs even when nothing above changed, and it does its own comparison against
        // _visibleToUser.
        setImmediateVisibility(immediateVisibility, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        // Unfocus only when the fragment is actually being removed while this article is the
        // focused, visible one.
        if (_isFragmentAdded != fragmentAdded && !fragmentAdded && _distanceFromFocusArticle == 0 && _visibleToUser) {
            onUnfocus();
        }

        super.setFragmentAdded(fragmentAdded);
    }

    /**
     * Only tracks the events; refocusing the views is left to the callers.
     */
    private void onFocus() {
        CollectionElement collectionElement = _collectionContext.getCollectionElement();
        if (collectionElement != null) {
            _collectionEvents.trackOpen(collectionElement, _collectionContext);
        }

        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    /**
     * Every existing asset and overlay view is told it is unfocused, then the overlay data is
     * dropped and the collection element is saved in the background.
     */
    private void onUnfocus() {
        for (FixedLayoutTileHelper loadInfo : _tileStatus) {
            IContent tileAssetView = _assetViews.get(loadInfo.tile);
            if (tileAssetView != null) {
                tileAssetView.getLifecycleDelegate().onUnfocus();
            }
            for (Overlay overlay : loadInfo.tile.overlays) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null && overlayViewInfo.content != null) {
                    overlayViewInfo.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }
        _overlayDataStore.clear();
        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // These sets only remove duplicates within one lifecycle update pass, so each pass begins
        // with both empty.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize windowSize) {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        // Clamps the slice to valid tile indices; with no tiles this is -1.
        int maxTileIndex = _tileStatus.length - 1;

        // fit the window slice to the available tiles
        if (_articleIsHorizontal)
            windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, 0, maxTileIndex);
        else
            windowSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, 0, maxTileIndex);

        // Stored for getTileIndex, which reads the window's center location.
        _windowSize = windowSize;

        // exit far loaded tiles that are outside the window tile range
        for (FixedLayoutTileHelper loadInfo : _tileStatus) {
            switch (loadInfo.getLoadState()) {
                case TILE_ASSETS_AND_OVERLAYS:
                    // Only fully loaded tiles outside the inclusive range are unloaded; for
                    // example, with the range [2, 5], a loaded tile 7 is exited.
                    if (loadInfo.tile.index < _windowTileRange[0] || loadInfo.tile.index > _windowTileRange[1])
                        setTileExitFar(loadInfo);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        // A location that maps to no tile gives -1 here, fails the range check, and the method
        // returns true without adding anything.
        int requestedIndex = getTileIndex(location);
        if (requestedIndex >= 0 && requestedIndex < _tileStatus.length) {
            FixedLayoutTileHelper tileInfo = _tileStatus[requestedIndex];
            Tile tile = tileInfo.tile;
            IContentLifecycle.LifecycleState requestedState = location.getLifecycleState();
            // Creates the tile's views if they do not exist yet, so that the memory manager can be
            // given real views to measure.
            createAndPlaceTile(_tileStatus[requestedIndex]);

            IContent assetView = _assetViews.get(tile);
            if (assetView != null) {
                // When the add fails, the same content is removed again before returning false, so
                // a rejected estimate leaves no partial entry.
                if (!_memoryManager.addContent(assetView, location, requestedState)) {
                    // undo the failed estimate of the tile asset
                    _memoryManager.removeContent(assetView, location, requestedState);
                    return false;
                }
            }
            List<Overlay> loadedOverlays = new ArrayList<Overlay>();
            for (Overlay overlay : tile.overlays) {
                // An overlay already counted for another tile in this pass is skipped, so shared
                // overlays are not counted twice.
                if (_previouslyEstimatedOverlays.contains(overlay)) {
                    continue;
                }
                // The overlay is recorded before its view is checked, so overlays without a view
                // are later marked as estimated too.
                loadedOverlays.add(overlay);
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo == null || overlayViewInfo.content == null) {
                    continue;
                }
                IOverlayView overlayView = overlayViewInfo.content;

                if (!_memoryManager.addContent(overlayView, location, requestedState)) {
                    // undo the estimates of the overlays handled so far
                    for (Overlay estimatedOverlay : loadedOverlays) {
                        OverlayContentRef estimatedViewInfo = _overlayViews.get(estimatedOverlay);
                        if (estimatedViewInfo != null && estimatedViewInfo.content != null) {
                            _memoryManager.removeContent(estimatedViewInfo.content, location, requestedState);
                        }
                    }
                    if (assetView != null) {
                        _memoryManager.removeContent(assetView, location, requestedState);
                    }
                    return false;
                }
            }
            // Overlays are marked as estimated only after the whole tile has succeeded, so a
            // failed tile can be estimated again later.
            for (Overlay estimatedOverlay : loadedOverlays) {
                _previouslyEstimatedOverlays.add(estimatedOverlay);
            }
        }
        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState requestedState) {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        final int focusIndex = scrollPosition.getFocusIndex();
        final int tileIndex = getTileIndex(location);
        // Read only for logging; it needs _windowSize to be set, so updateWindowSize has to run
        // first.
        WindowLocation windowLocation = _windowSize.getCenterLocation();
        if (tileIndex == -1) {
            // this is an invalid value indicated that the tile at the requested position
            // isn't valid/available...
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    focusIndex, location, requestedState, windowLocation);
            return;
        }
        if (tileIndex >= 0 && tileIndex < _tileStatus.length) {
            // Smooth-scrolling articles show several tiles at once, so for the focused article any
            // tile between the first and last visible index is promoted to IN_VIEW. For example,
            // with a visible range of 2 to 4, a NEAR request for tile 3 becomes IN_VIEW.
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && tileIndex >= scrollPosition.getFirstIndex() && tileIndex <= scrollPosition.getLastIndex()) {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
                requestedState = IContentLifecycle.LifecycleState.IN_VIEW;
            } else if (location == WindowLocation.IN_VIEW) {
                requestedState = IContentLifecycle.LifecycleState.IN_VIEW;
            }

            setTileLifecycleState(_tileStatus[tileIndex], requestedState, location);
        } else {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    tileIndex, focusIndex, location, requestedState, windowLocation);
        }
    }

    private int getTileIndex(WindowLocation location) {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();

        int distanceFromFocus, centerWindowDistanceFromFocus;
        WindowLocation windowLocation = _windowSize.getCenterLocation();
        // The result is the focus index moved by the location's distance from in view, measured
        // relative to the window center. For example, if location.getDistanceFromInView() returns
        // 1, the center's returns 0 and the focus is 4, the result is tile 5.
        switch(location) {
            case IN_VIEW:
                return focusIndex;
            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal) {
                    distanceFromFocus = location.getDistanceFromInView();
                    centerWindowDistanceFromFocus = windowLocation.getDistanceFromInView();
                } else {
                    // A vertical article has no horizontal neighbours, so a horizontal location
                    // maps to the focus tile only when it is the window's center, and otherwise to
                    // -1.
                    if (_windowSize.getCenterLocation() == location) {
                        return focusIndex;
                    }

                    return -1;
                }
                break;
            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                if (!_articleIsHorizontal) {
                    distanceFromFocus = location.getDistanceFromInView();
                    centerWindowDistanceFromFocus = windowLocation.getDistanceFromInView();
                } else {
                    // A horizontal article has no vertical neighbours, so every vertical location
                    // gives -1.
                    return -1;
                }
                break;
            default:
                throw new IllegalArgumentException("Unhandled window location " + location);
        }
        return focusIndex + (distanceFromFocus - centerWindowDistanceFromFocus);
    }

    private void setTileLifecycleState(FixedLayoutTileHelper loadInfo, IContentLifecycle.LifecycleState state, WindowLocation location) {
        // IN_VIEW, NEAR and FAR first create the tile if needed and then send the lifecycle call;
        // OUTSIDE and EXIT_FAR both unload the tile, and any other state is ignored.
        switch (state) {
            case IN_VIEW:
                createAndPlaceTile(loadInfo);
                setTileInView(loadInfo);
                break;
            case NEAR:
                createAndPlaceTile(loadInfo);
                setTileNear(loadInfo, location);
                break;
            case FAR:
                createAndPlaceTile(loadInfo);
                setTileFar(loadInfo, location);
                break;
            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(loadInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean immediateVisibility) {
        setImmediateVisibility(immediateVisibility, false /* forceUpdate */);
    }

    private void setImmediateVisibility(boolean immediateVisibility, boolean forceUpdate) {
        // forceUpdate runs the loops even when visibility has not changed.
        if (_visibleToUser != immediateVisibility || forceUpdate) {
            _visibleToUser = immediateVisibility;
            ArticleScrollPosition scrollPosition = getScrollPosition();
            int firstIndex = scrollPosition.getFirstIndex();
            int lastIndex = scrollPosition.getLastIndex();

            if (_visibleToUser) {
                for (int index = firstIndex; index <= lastIndex; index++) {
                    // Visible indices can run past the last tile, and the loop stops at the first
                    // index beyond the array.
                    if (index >= _tileStatus.length) {
                        return;
                    }
                    Tile tile = _tileStatus[index].tile;
                    // Tiles that became visible are created if needed, so they can receive the
                    // immediate enter call.
                    if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[index]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            } else {
                for (int index = firstIndex; index <= lastIndex; index++) {
                    if (index >= _tileStatus.length) {
                        return;
                    }
                    Tile tile = _tileStatus[index].tile;
                    // Only tiles that have views get the exit call; unloaded tiles have nothing to
                    // notify.
                    if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    @Override
    public void unloadController() {
        // Order matters: the element is saved and the handlers are detached first, then the window
        // is disabled, then the distance is set to MAX_VALUE and visibility to false, which
        // unfocuses views and sends immediate exits before the tiles are unloaded.
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false /* immediateVisibility */);
        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    private void setScrollDimensionsAndScrollBehavior(float scale) {
        Dimension articleSize = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();

        int fullWidth, fullHeight;
        int maximumHorizontalCanvasScale, maximumVerticalCanvasScale;

        if (_articleIsHorizontal) {
            // for horizontal articles scroll width => page width * number of pages, nonscaled
            fullWidth = articleSize.width * tiles.size();
            fullHeight = articleSize.height;
            // The canvas can be at most one page per tile along the scroll axis and one page
            // across it.
            maximumHorizontalCanvasScale = _tileStatus.length;
            maximumVerticalCanvasScale = 1;

        } else {
            // for vertical articles scroll height => bottom of last tile when smooth scrolling, otherwise page height * number of pages
            fullWidth = articleSize.width;
            if (_articleIsSmoothscrolling) {
                if(tiles.isEmpty()){
                    fullHeight = 0;
                }else{
                    // A smooth-scrolling article ends at the bottom of its last tile. For example,
                    // a bottom of 3000 with a page height of 1024 gives 2.93 pages, capped at the
                    // tile count. An empty article gives a height and scale of 0.
                    fullHeight =  tiles.get(tiles.size()-1).bounds.bottom;
                }

            } else {
                fullHeight = articleSize.height * tiles.size();
            }
            maximumHorizontalCanvasScale = 1;
            maximumVerticalCanvasScale = _tileStatus.length;
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        float fullHorizontalScale = Math.min(((float) fullWidth) / ((float) articleSize.width),
                                                       ((float) maximumHorizontalCanvasScale));
        float fullVerticalScale = Math.min(((float) fullHeight) / ((float) articleSize.height),
                                                      ((float) maximumVerticalCanvasScale));


        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Snapping is used only for paged articles that do not fill the screen, along the
        // article's own axis.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            }  else {
                snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(snappingType,
                                                     articleSize.width,
                                                     fullHorizontalScale,
                                                     articleSize.height,
                                                     fullVerticalScale,
                                                     true);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The layout size is the article page times the scale; for example, 768x1024 at 1.40625
        // gives 1080x1440, centred in its parent.
        int scaledWidth = Math.round(scale * articleSize.width);
        int scaledHeight = Math.round(scale * articleSize.height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(layoutParams);

        // The clip rectangle comes from _maxDimension, which setMaxDimensions assigns before
        // calling this method.
        _scrollView.setScalingFactor(scale, scale, new Rect(0,0,_maxDimension.width,_maxDimension.height), true);
    }

    private void scrollToCurrentPosition() {
        // The offset is measured along one axis only, and the other coordinate is 0.
        int scroll = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(),
                                                              _article, 0);
        int scrollX = _articleIsHorizontal? scroll: 0;
        int scrollY = _articleIsHorizontal? 0: scroll;
        _scrollView.scrollToScaledPosition(scrollX, scrollY, false, true);
    }

    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        int firstIndex, lastIndex;
        if (_articleIsHorizontal) {
            firstIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            // For a horizontal article, the left offset is put into t, so the stored offset always
            // lies along the scroll axis.
            t = l;
        } else {
            firstIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        int focusIndex = getScrollPosition().getFocusIndex();
        // The focus follows the visible chunks only once the focus tile has fully left one side.
        // With focus 3: a visible range of 4 to 5 gives 4, 1 to 2 gives 2, and 2 to 4 keeps 3.
        if (firstIndex >= focusIndex && lastIndex > focusIndex) {
            focusIndex = firstIndex;
        } else if (firstIndex < focusIndex && lastIndex <= focusIndex) {
            focusIndex = lastIndex;
        } /* otherwise keep the current focus index */

        ArticleScrollPosition scrollPosition = new ArticleScrollPosition(t, firstIndex, lastIndex, focusIndex);
        // Naming this controller as the caller lets _positionChangedHandler see that the change
        // came from its own scrolling and skip scrolling the view again.
        NavigationController.ScrollDescriptor scrollDescriptor = new NavigationController.ScrollDescriptor(this, false);
        _contentContext.getCollectionElement().setScrollPosition(scrollPosition, scrollDescriptor, false);
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction horizontalDirection, ScrollView2D.Direction verticalDirection) {
        // Only vertical scroll ends are tracked; horizontal ones are ignored.
        if (verticalDirection == ScrollView2D.Direction.UP || verticalDirection == ScrollView2D.Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    private void handleImmediateVisibilityChange(ArticleScrollPosition oldScrollPosition, ArticleScrollPosition scrollPosition) {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());
        // Nothing happens when any index is negative.
        if (oldScrollPosition.getFirstIndex() >= 0 && oldScrollPosition.getLastIndex() >= 0
                && scrollPosition.getFirstIndex() >= 0 && scrollPosition.getLastIndex() >= 0) {
            // The previous set is copied before it is cleared, so the copy can collect the tiles
            // that have left the view. Entries come from the new window compared with the old
            // range, and exits from the stored set. For example, a stored set of {2, 3} with a new
            // window of 3 to 4 enters tile 4 and exits tile 2.
            Set<Integer> visibleTiles = (Set<Integer>)_lastVisibleWindowSet.clone();
            Range<Integer> previousWindow = Range.closed(oldScrollPosition.getFirstIndex(), oldScrollPosition.getLastIndex());
            _lastVisibleWindowSet.clear();
            for (int index = scrollPosition.getFirstIndex(); index <= scrollPosition.getLastIndex(); index++) {
                visibleTiles.remove(index);
                _lastVisibleWindowSet.add(index);
                if (!previousWindow.contains(index)) {
                    // Indices past the last tile are still recorded in the set, but are skipped
                    // for notification.
                    if (index >= _tileStatus.length) {
                        continue;
                    }
                    Tile tile = _tileStatus[index].tile;
                    if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[index]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }
            for (int index : visibleTiles) {
                if (index >= _tileStatus.length) {
                    continue;
                }
                Tile tile = _tileStatus[index].tile;
                if (_tileStatus[index].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    tileImmediateScreenExit(tile);
                }
            }
        }
    }

    private void createAndPlaceTileOverlays(Tile tile) {
        int zLevel= -1;

        /**
         * Place the overlays starting at the end of the list.
         */
        for (int i = tile.overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = tile.overlays.get(i);
            int overlayZLevel = createAndPlaceOverlay(overlay, zLevel);
            // keep the previous z level when the overlay was not placed
            if (overlayZLevel != -1){
              zLevel = overlayZLevel;
            }

        }
    }

    private void createAndPlaceTile(FixedLayoutTileHelper loadInfo) {
        switch (loadInfo.getLoadState()) {
            // Only an unloaded tile is built; the state then becomes fully loaded, so repeated
            // calls do nothing until setTileExitFar resets it to NONE.
            case NONE:
                createAndPlaceTileAsset(_article, loadInfo, true);
                createAndPlaceTileOverlays(loadInfo.tile);
                loadInfo.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;
            default:
                break;
        }
    }

    private void setTileInView(FixedLayoutTileHelper loadInfo) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s",
                _article.getId(), loadInfo.tile.index, loadInfo.tile.content.uri);
        IContent tileInfo = _assetViews.get(loadInfo.tile);
        if (tileInfo != null) {
            tileInfo.getLifecycleDelegate().onInView();
        }
        for (Overlay overlay : loadInfo.tile.overlays) {
            boolean alreadyLoadedFull = false;
            OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
            // An overlay already sent a call in this pass and already IN_VIEW is skipped;
            // otherwise onInView is sent again, and the overlay is recorded.
            if (_previouslyLoadedOverlays.contains(overlay) && overlayViewInfo != null &&
                overlayViewInfo.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                alreadyLoadedFull = true;
            }
            if (!alreadyLoadedFull) {
                if (overlayViewInfo != null && overlayViewInfo.content != null) {
                    overlayViewInfo.content.getLifecycleDelegate().onInView();
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        // Registered after the lifecycle calls, so the handler tracks the views that now exist; a
        // tile already registered keeps its first handler.
        registerReadyListeners(loadInfo.tile);
    }

    private void setTileNear(FixedLayoutTileHelper loadInfo, WindowLocation location) {
        // The sub-priority orders loading within the window and is passed to every view of the
        // tile.
        int subAssetWindowPriority = location.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)",
                _article.getId(), loadInfo.tile.index, location, loadInfo.tile.content.uri, subAssetWindowPriority);

        IContent tileInfo = _assetViews.get(loadInfo.tile);
        if (tileInfo != null) {
            tileInfo.getLifecycleDelegate().onNear(subAssetWindowPriority, location);
        }
        for (Overlay overlay : loadInfo.tile.overlays) {
            // An overlay already handled in this pass is skipped, so an overlay shared with a tile
            // that is closer in the window keeps the state it was given first.
            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null) {
                    overlayViewInfo.content.getLifecycleDelegate().onNear(subAssetWindowPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(loadInfo.tile);
    }

    private void setTileFar(FixedLayoutTileHelper loadInfo, WindowLocation location) {
        int subAssetWindowPriority = location.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)",
                _article.getId(), loadInfo.tile.index, location, loadInfo.tile.content.uri, subAssetWindowPriority);

        IContent tileInfo = _assetViews.get(loadInfo.tile);
        if (tileInfo != null) {
            tileInfo.getLifecycleDelegate().onFar(subAssetWindowPriority, location);
        }
        for (Overlay overlay : loadInfo.tile.overlays) {
            // The same per-pass check as in setTileNear prevents a shared overlay from being
            // pushed back to FAR by a second tile.
            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null) {
                    overlayViewInfo.content.getLifecycleDelegate().onFar(subAssetWindowPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(loadInfo.tile);
    }

    private void setTileExitFar(FixedLayoutTileHelper loadInfo) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s",
                _article.getId(), loadInfo.tile.index, loadInfo.tile.content.uri);

        // A tile that was never created is skipped; a tile whose asset view is null still has a
        // key, so it is unloaded too.
        if (!_assetViews.containsKey(loadInfo.tile)) {
            return;
        }

        // The ready handler is disabled first, so it cannot call showContent or hideContent for
        // views that are being removed.
        unregisterReadyListeners(loadInfo.tile);

        removeAndUnloadTileAsset(loadInfo.tile);
        for (Overlay overlay : loadInfo.tile.overlays) {
            // Each overlay loses one reference, and only overlays that no other tile uses are
            // removed.
            removeAndUnloadOverlay(overlay);
        }

        // Resetting to NONE allows createAndPlaceTile to build the tile again later.
        loadInfo.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
    }

    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s",
                _article.getName(), tile.index, tile.content.uri);
        IContent tileInfo = _assetViews.get(tile);
        // Only views that implement OnImmediateScreenChangeListener receive the enter call; others
        // are skipped.
        if (tileInfo != null && tileInfo instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener)tileInfo).onImmediateScreenEnter();
        }
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
            if (overlayViewInfo != null && overlayViewInfo.content != null) {
                if (overlayViewInfo.content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) overlayViewInfo.content).onImmediateScreenEnter();
                }
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s",
                _article.getName(), tile.index, tile.content.uri);
        IContent tileInfo = _assetViews.get(tile);
        // Only views that implement OnImmediateScreenChangeListener receive the exit call.
        if (tileInfo != null && tileInfo instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener)tileInfo).onImmediateScreenExit();
        }
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
            if (overlayViewInfo != null && overlayViewInfo.content != null) {
                if (overlayViewInfo.content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) overlayViewInfo.content).onImmediateScreenExit();
                }
            }
        }
    }

    /**
     * Pairs an overlay view with the number of tiles that currently use it.
     */
    private static final class OverlayContentRef {
        public final IOverlayView content;
        public int refCount;
        OverlayContentRef(IOverlayView content) {
            // The count starts at 1 for the tile that created the view; createAndPlaceOverlay adds
            // 1 for each further tile.
            this.refCount = 1;
            this.content = content;
        }
    }

    void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear();
        // The keys are copied first, because setTileExitFar removes entries from _assetViews and
        // iterating the live key set would then fail.
        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            FixedLayoutTileHelper loadInfo = _tileStatus[tile.index];
            setTileExitFar(loadInfo);
        }
        // If anything is left after the exits, it is logged and cleared by force, and the handlers
        // are disabled so they make no further callbacks.
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler readyHandler : _contentReadyHandlers.values()) {
                readyHandler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    private void createAndPlaceTileAsset(Article articleContent, FixedLayoutTileHelper loadInfo, boolean foregroundEnabled) {
        Tile tile = loadInfo.tile;
        // A tile that already has an entry, even a null one, is not built again.
        if (_assetViews.containsKey(tile)) {
            return;
        }
        CrossfadeView crossfadeView = _contentFactory.contentForTile(_collectionContext, articleContent, tile, _anchorScale);
        // Null is stored too, so the tile counts as created; later code checks for null before
        // using the view.
        _assetViews.put(tile, crossfadeView);
        if (crossfadeView == null)
            return;

        // The view stays blocked, so it is not shown, until showContent removes this controller as
        // a blocker once the tile is fully ready.
        crossfadeView.getLifecycleDelegate().addVisibilityBlocker(this);
        crossfadeView.setForegroundEnabled(foregroundEnabled);

        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
        View assetView = crossfadeView.getView();
        // Page numbers in the accessibility text start at 1; for example, tile 0 of an article
        // titled "Travel" reads as "Travel, " then the page string, then " 1".
        final int tileIndex = tile.index + 1;
        String pageString = _collectionContext.getActivity().getString(R.string.accessibilityPage);
        String articleName = _article.getTitle();
        String assetContentDescription;
        if (articleName != null && !articleName.isEmpty()) {
            assetContentDescription = articleName + ", " + pageString + " " + tileIndex;
        } else {
            assetContentDescription = pageString + " " + tileIndex;
        }
        assetView.setContentDescription(assetContentDescription);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
        layoutParams.leftMargin = tile.bounds.left;
        layoutParams.topMargin = tile.bounds.top;

        // Index 0 puts the asset below every overlay already in the scroll view.
        _scrollView.addView(assetView, 0 /*index */, layoutParams);

        // A view created while the article is focused gets its own onFocus, because refocusing in
        // setDistanceFromFocusArticle only reaches views that already exist.
        if (_distanceFromFocusArticle==0 && !crossfadeView.getLifecycleDelegate().isFocused()) {
            crossfadeView.getLifecycleDelegate().onFocus();
        }
    }

    private void removeAndUnloadTileAsset(Tile tile) {
        if (!_assetViews.containsKey(tile)) {
            return;
        }

        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
        IContent tileInfo = _assetViews.get(tile);
        if (tileInfo != null) {
            // The view is removed from the screen before onExitFar, and the map entry is dropped
            // last.
            _scrollView.removeView(tileInfo.getView());
            tileInfo.getLifecycleDelegate().onExitFar();
        }
        _assetViews.remove(tile);
    }

    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        // The result is the child index the overlay occupies, or -1 when nothing was placed; -1 as
        // input means "on top".
        if( zLevel< -1){
            throw new IllegalArgumentException("Unsupported z level "+zLevel);
        }
        // An overlay that already exists only gains a reference and reports its current index, so
        // the next overlay of the calling tile stacks relative to it.
        if (_overlayViews.containsKey(overlay)){
          OverlayContentRef info = _overlayViews.get(overlay);
            info.refCount++;
            return _scrollView.getContentView().indexOfChild(info.content.getView());
        }
        // This controller is passed as the overlay's data store.
        IOverlayView overlayContent = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
        if (overlayContent == null)
            return -1;

        Rect overlayFrame= overlay.bounds;
        // The check runs after the factory has already created content, and such content is never
        // added or stored.
        if (overlayFrame == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
            return -1;
        }

        View overlayView = overlayContent.getView();
        overlayContent.getLifecycleDelegate().addVisibilityBlocker(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlayFrame.width(), overlayFrame.height());
        params.leftMargin = overlayFrame.left;
        params.topMargin = overlayFrame.top;
        overlayView.setLayoutParams(params);

        int resultingZLevel= zLevel;

        if (resultingZLevel ==-1){
          // no z level given, place the overlay on top of the current children
            resultingZLevel =_scrollView.getContentView().getChildCount();
        }

        _scrollView.addView(overlayView, resultingZLevel);

        if (_distanceFromFocusArticle==0 && !overlayContent.getLifecycleDelegate().isFocused()) {
            overlayContent.getLifecycleDelegate().onFocus();
        }
        // The entry is stored only after the view has been added, so _overlayViews lists only
        // placed overlays.
        OverlayContentRef overlayViewInfo = new OverlayContentRef(overlayContent);
        _overlayViews.put(overlay, overlayViewInfo);
        return resultingZLevel;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        if (!_overlayViews.containsKey(overlay))
            return;
        OverlayContentRef info = _overlayViews.get(overlay);
        // Each tile release lowers the count, and the view is removed only at zero; for example,
        // an overlay on two tiles survives the first release.
        info.refCount--;
        if (info.refCount <1){
            IOverlayView overlayView = info.content;
            _scrollView.removeView(overlayView.getView());
            _overlayViews.remove(overlay);
            overlayView.getLifecycleDelegate().onExitFar();
        }
    }

    private void registerReadyListeners(Tile tile) {
        // One handler per tile. Its content list is the asset view plus every placed overlay at
        // the time of registration, and it waits for the FULL ready state.
        if (!_contentReadyHandlers.containsKey(tile)) {
            final IContent tileContent = _assetViews.get(tile);
            List<IContent> content = new ArrayList<IContent>();
            if (tileContent != null) {
                content.add(tileContent);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null) {
                    content.add(overlayViewInfo.content);
                }
            }
            ContentReadyHandler.ContentReadyListener contentReadyListener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object value) {
                    Tile tile = (Tile)value;
                    // The callbacks use the asset view captured at registration, not a fresh
                    // lookup.
                    FixedLayoutArticleContentViewController.this.showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object value) {
                    Tile tile = (Tile)value;
                    FixedLayoutArticleContentViewController.this.hideContent(tile, tileContent);
                }
            };
            ContentReadyHandler readyHandler = new ContentReadyHandler(tile, content, contentReadyListener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, readyHandler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler readyHandler = _contentReadyHandlers.remove(tile);
        if (readyHandler != null) {
            readyHandler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent content) {
        // Acts only on the first show for a tile, lifting this controller's blocker from the asset
        // and overlays and marking the article ready to display.
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);
            if (content != null) {
                content.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null && overlayViewInfo.content != null) {
                    overlayViewInfo.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
            setReadyToDisplay(true);
        }
    }

    private void hideContent(Tile tile, IContent content) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%s", tile.index, _article.getId());
            _visibleTiles.remove(tile);
            if (content != null) {
                content.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayViewInfo = _overlayViews.get(overlay);
                if (overlayViewInfo != null && overlayViewInfo.content != null ) {
                    // A hidden tile blocks an overlay only if no other tile uses it, so a shared
                    // overlay stays visible for the other tile.
                    if (overlayViewInfo.refCount == 1) {
                        // the overlay was not used by any other tile
                        overlayViewInfo.content.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        // Returns the scroll view created in the constructor, never null after construction.
        return _scrollView;
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                // Only scroll position changes are handled; other property changes are ignored.
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition oldScrollPosition = (ArticleScrollPosition)change.getOldValue();
                    ArticleScrollPosition scrollPosition = (ArticleScrollPosition) change.getNewValue();

                    // A missing old or new value counts as BEGINNING, so the comparisons below
                    // always have two positions.
                    if (scrollPosition == null) {
                        scrollPosition = ArticleScrollPosition.BEGINNING;
                    }

                    if (oldScrollPosition == null) {
                        oldScrollPosition = ArticleScrollPosition.BEGINNING;
                    }

                    if (scrollPosition.getOptions() != null) {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s",
                                scrollPosition.getOptions(), _article.getName());
                    }

                    final NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor)change.getOrigin();
                    // The origin is expected to be a ScrollDescriptor, and a change made by this
                    // controller's own scrolling is recognised by its caller.
                    boolean fromScroll = scrollDescriptor.caller == FixedLayoutArticleContentViewController.this;

                    // Positions set from elsewhere stop any running scroll animation and jump to
                    // the new offset; the controller's own scroll is already in place.
                    if (!fromScroll) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();

                    }

                    // On a forced recalculation the scale is reset and the position is read again,
                    // so that the comparison below uses the stored value.
                    if (scrollPosition.getOptions()==ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        FixedLayoutArticleContentViewController.this.setContentScaleToDefault();
                        scrollPosition = getScrollPosition();
                    }

                    // Smooth-scrolling articles react when the visible index window changes, and
                    // paged articles when the focus index changes; either one updates immediate
                    // visibility and invalidates the memory manager's windows.
                    boolean interval = _articleIsSmoothscrolling && !oldScrollPosition.equalsIntervalIndexWindow(scrollPosition);
                    boolean indexChanged = !_articleIsSmoothscrolling && oldScrollPosition.getFocusIndex() != scrollPosition.getFocusIndex();

                    if (interval || indexChanged) {
                        handleImmediateVisibilityChange(oldScrollPosition, scrollPosition);
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };

    /**
     * Assigned once in the constructor, removed in unloadController.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;

    @Override
    public void storeDataForOverlay(Overlay overlay, Object object) {
        // Storing null removes the entry, so a cleared overlay and one never stored both read back
        // as null.
        if (object != null) {
            _overlayDataStore.put(overlay, object);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null after onUnfocus, which clears all stored overlay data.
        return _overlayDataStore.get(overlay);
    }
}
