package com.adobe.dps.viewer.collectionview.controller;

import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeCustomization.PinchZoomArticleType;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.NavigationController.ScrollDescriptor;
import com.adobe.dps.viewer.content.ContentFactory;
import com.adobe.dps.viewer.content.CrossfadeView;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.content.ScrollView2D.Direction;
import com.adobe.dps.viewer.content.ScrollView2D.OverscrollType;
import com.adobe.dps.viewer.content.ScrollView2D.ScrollListener;
import com.adobe.dps.viewer.content.ScrollView2D.SnappingType;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal.Handler;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controls the display of a PDF article at fit-width magnification.
 */
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements ScrollListener, IContent {
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    
    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final ScrollView2D _scrollView;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    
    /**
     * Maps tile.index to the ContentPage of every tile that has a loaded sub-page.
     */
    private final SparseArray<ContentPage> _loadedContent = new SparseArray<ContentPage>();
    private WindowLocation _windowLocation = null;
    private LifecycleState _lifecycleState = LifecycleState.OUTSIDE;
    /**
     * Measured in article units. It stays 0 until setMaxDimensions runs, and updateDisplay does
     * nothing while it is 0.
     */
    private int _unscaledViewportHeight = 0; 
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private WindowSize _windowSize = null;
    private Dimension _maxDimension = null;
    private float _anchorScale = 1f;
    private int _unscaledScrollY = 0;
    private int _unscaledPageGap = 0;
    /**
     * These are the last computed ranges, -1 before the first complete pass, used to skip passes
     * that would change nothing.
     */
    private int _firstLoadedIndex = -1;
    private int _lastLoadedIndex = -1;
    private int _firstLoadedSubIndex = -1;
    private int _lastLoadedSubIndex = -1;
    private int _firstVisibleIndex = -1;
    private int _lastVisibleIndex = -1;
    private int _firstVisibleSubIndex = -1;
    private int _lastVisibleSubIndex = -1;
    /**
     * Visible sub-pages not yet at ReadyState.FULL; the controller reports itself ready when this
     * set empties.
     */
    private final Set<IContent> _pendingVisibleContent = new HashSet<IContent>();
    
    private final Handler<Void> _fragmentStartedHandler;
    

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int kinderGardenSize, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);
        if(collectionContext == null || contentContext == null)
        {
            throw new IllegalArgumentException("Context must not be null");
        }
        // Injection must come before _viewFactory and _chromeCustomization are used below, because
        // the fields are null until then.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentContext = contentContext;
        _article = (Article)contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        // The starting distance comes from kinderGardenSize. When it is 0 this article counts as
        // focused, and the open and view events are tracked at once.
        _distanceFromFocusArticle = kinderGardenSize;
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);
        boolean enablePinchZoom = _chromeCustomization.shouldEnablePinchZoom(PinchZoomArticleType.PDF);
        _scrollView.setScalingEnabled(enablePinchZoom);
        _scrollView.setDoubletapEnabled(enablePinchZoom);
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        // Tracks the open and view events again each time the fragment starts while this article
        // has focus.
        _fragmentStartedHandler = new Handler<Void>()
        {
            @Override
            public void onDispatch(Void item)
            {
                if(_distanceFromFocusArticle == 0)
                {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
        if(_distanceFromFocusArticle == 0)
        {
            onFocus();
        }
    }

    @Override
    public void setMaxDimensions(Dimension dimension, int portraitWidth) {
        super.setMaxDimensions(dimension, portraitWidth);
        // Only the first non-null dimension is taken. Later calls change nothing, and a different
        // later dimension is only logged. A null before the first capture is ignored, so no layout
        // happens until a non-null dimension arrives.
        if(dimension == null || _maxDimension != null)
        {
            // validate we have the same dimensions as before
            if(_maxDimension != null && !_maxDimension.equals(dimension)) {
                DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH, "Pdf fit width controller does not support dimension resizing. Content may render incorrectly. old:%s, new:%s", _maxDimension, dimension);
            }
            return;
        }
        // capture the max dimension
        _maxDimension = dimension;
        Dimension articleDimensions = _article.getDimensions();
        // The gap has a fixed pixel size on screen and is converted into article units by the
        // height ratio. A max height of 1000 over an article height of 2000 gives 0.5, so a 10 px
        // gap becomes 20 units; the int cast drops any fraction.
        float anchorIndexScaleToMaxDimension = (float)_maxDimension.height / (float)articleDimensions.height;
        int pageGap = MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.pdf_fit_width_gap);
        _unscaledPageGap = (int) (pageGap / anchorIndexScaleToMaxDimension);
        
        float widthDiff = _maxDimension.width;
        // The anchor scale fits the article width to the collection width, for example 1080 / 540
        // = 2.
        _anchorScale = widthDiff / articleDimensions.width;

        // Scroll dimensions and _unscaledViewportHeight have to be set before scrolling to the
        // saved position, because updateDisplay does nothing while the viewport height is 0.
        setScrollDimensionsAndScrollBehavior(_anchorScale);
        scrollToCurrentPosition();
        setDistanceFromFocusArticle(_distanceFromFocusArticle, true);
        
    }
    
    /**
     * Persists when focus is lost and tracks events when it is gained. A repeated call with the
     * same distance does nothing, so events fire once per focus change.
     */
    @Override
    public void setDistanceFromFocusArticle(int distance, boolean isImmediate) {
        if(distance == _distanceFromFocusArticle)
        {
            // No change
            return;
        }
        if(_distanceFromFocusArticle == 0 && distance != 0) {
            // If we are no longer the focus, persist the app position
            _contentContext.getCollectionElement().backgroundPersist();
        }
        
        if(_distanceFromFocusArticle != distance)
        {
            if(distance == 0) {
                onFocus();
            }
        }
        
        _distanceFromFocusArticle = distance;
    }
    
    /**
     * The open event is tracked only when the collection context has an element; the view event
     * always uses this article's element.
     */
    private void onFocus() {
        CollectionElement collectionElement = _collectionContext.getCollectionElement();
        if(collectionElement != null)
        {
            _collectionEvents.trackOpen(collectionElement, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }


    @Override
    public void updateWindowSize(WindowSize windowSize) {
        _windowSize = windowSize;
        windowSize.consumeCenterLocation();
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation windowLocation) {
        // this content supports both in view + near lifecycle states, so add it.
        return _memoryManager.addContent(this, windowLocation, windowLocation.getLifecycleState());
    }
    

    @Override
    public void setContentLifecycle(WindowLocation newLocation, LifecycleState lifecycleState) {
        _windowLocation = newLocation;
        if(_lifecycleState != lifecycleState) {
            _lifecycleState = lifecycleState;
        }
        updateDisplay(true);
    }
    
    private void updateDisplay(boolean forceUpdate) {
        int top = _unscaledScrollY;
        int bottom = _unscaledScrollY + _unscaledViewportHeight;
        updateDisplay(top, bottom, forceUpdate);
    }
    
    private void updateDisplay(int top, int bottom, boolean forceUpdate) {
        // not prepared to update the display until we have the current content-lifecycle + a window location + knowledge of the unscaled view height
        if(_lifecycleState == null || _windowLocation == null || _unscaledViewportHeight <= 0) {
            return;
        }
        List<Tile> tiles = _article.getTiles();

        if(tiles.isEmpty())
        {
            // nothing to display
            unloadContent();
            return;
        }
        // check the lifecycle state
        if(_lifecycleState == LifecycleState.OUTSIDE || _lifecycleState == LifecycleState.FAR) {
            // completely unload content if neither near or in view.
            unloadContent();
            return;
        }

        // calculate the first and last tiles that are visible
        int firstVisibleIndex = 0;
        int lastVisibleIndex = tiles.size() - 1;
        
        // do a binary search for the first index (note: this code assumes pages are stacked consecutively)
        int mid = firstVisibleIndex + (lastVisibleIndex - firstVisibleIndex) / 2;
        int lo = firstVisibleIndex;
        int hi = lastVisibleIndex;
        // If no tile contains top, the loop ends with mid equal to lo. A top that falls in the gap
        // between two tiles therefore resolves to the lower tile. A top past the last tile gives
        // tiles.size(), which the clamp below pulls back.
        while(lo <= hi)
        {
            Tile tile = tiles.get(mid);
            Rect tileBounds = tile.bounds;
            // Tile bounds leave out the gaps, so tile n sits n gaps lower on screen. With a gap of
            // 20, tile 3 is shifted down by 60. Every position calculation in this class adds the
            // same offset.
            int tileTop = tileBounds.top + _unscaledPageGap * tile.index;
            int tileBottom = tileTop + tileBounds.height();
            if(tileTop <= top && tileBottom >= top)
            {
                // top of the viewport is within the tile
                break;
            }
            else if(tileTop > top)
            {
                hi = --mid;
            }
            else
            {
                lo = ++mid;
            }
            mid = lo + (hi - lo) / 2;
        }
        // clamp the search result to the valid tile range
        firstVisibleIndex = Math.max(0, Math.min(mid, tiles.size() - 1));

        Tile firstVisibleTile = tiles.get(firstVisibleIndex);
        int numSubPages = getSubIndexCount(firstVisibleTile);
        int firstVisibleSubIndex = 0;
        
        if(numSubPages > 1) // don't bother with a search if we don't have multiple sub-pages
        {
            // This is the same search as above, run over the sub-pages of the first visible tile,
            // each placed at its offset in the tile plus the tile's gap offset.
            mid = firstVisibleSubIndex + (numSubPages - 1 - firstVisibleSubIndex) / 2;
            lo = 0;
            hi = numSubPages - 1;
            while(lo <= hi)
            {
                Tile tile = tiles.get(firstVisibleIndex);
                int[] range = getUnscaledVerticalRange(tile, mid);
                int tileTop = range[0] + _unscaledPageGap * tile.index;
                int tileBottom = tileTop + range[1];
                if(tileTop <= top && tileBottom >= top)
                {
                    // top of the viewport is within the sub-page
                    break;
                }
                else if(tileTop > top)
                {
                    hi = --mid;
                }
                else
                {
                    lo = ++mid;
                }
                mid = lo + (hi - lo) / 2;
            }
            firstVisibleSubIndex = mid;
        }
        
        // search forwards until we find a page that is non-visible or reach the end of the list
        // (an improvement to this might be to remember previous values and use them as the starting point, but that means adding
        // more state tracking to this class).
        lastVisibleIndex = firstVisibleIndex;
        while(lastVisibleIndex < tiles.size())
        {
            Tile tile = tiles.get(lastVisibleIndex);
            // Stops at the first tile whose bottom, gap included, reaches the viewport bottom, or
            // at the last tile, so the index never runs past the list.
            if(tile.bounds.bottom + _unscaledPageGap * tile.index >= bottom || tiles.size() == lastVisibleIndex + 1)
            {
                break;
            }
            lastVisibleIndex++;
        }
        Tile lastVisibleTile = tiles.get(lastVisibleIndex);
        // When the viewport lies within one tile, the sub-page count found above is reused.
        if(firstVisibleTile != lastVisibleTile)
        {
            numSubPages = getSubIndexCount(lastVisibleTile);
        }
        int lastVisibleSubIndex = 0;
        if(numSubPages > 1)
        {
            lastVisibleSubIndex = numSubPages - 1;
            mid = lastVisibleSubIndex / 2;
            lo = 0;
            hi = numSubPages - 1;
            while(lo <= hi)
            {
                Tile tile = tiles.get(lastVisibleIndex);
                int[] range = getUnscaledVerticalRange(tile, mid);
                int tileTop = range[0] + _unscaledPageGap * tile.index;
                int tileBottom = tileTop + range[1]; // NOTE: should have same value as tileTop+height
                if(tileTop <= bottom && tileBottom >= bottom)
                {
                    // bottom of the viewport is within the sub-page
                    lastVisibleSubIndex = mid;
                    break;
                }
                else if(tileTop > bottom)
                {
                    hi = --mid;
                }
                else
                {
                    lo = ++mid;
                }
                mid = lo + (hi - lo) / 2;
                if(mid > hi)
                {
                    // not found, fall back to the upper search bound
                    lastVisibleSubIndex = hi;
                    break;
                }
            }
        }
        // calculate the loaded range, including pre-loaded neighbours
        int firstLoadedIndex = firstVisibleIndex;
        int firstLoadedSubIndex = firstVisibleSubIndex;
        int lastLoadedIndex = lastVisibleIndex;
        int lastLoadedSubIndex = lastVisibleSubIndex;
        // The loaded range extends one sub-page past each visible end. Upward, it takes the
        // previous sub-page of the same tile, or else the last sub-page of the previous tile. That
        // is -1 when the previous tile has no sub-pages, and a -1 later skips the upward pre-load.
        if(_lifecycleState == LifecycleState.IN_VIEW || _lifecycleState == LifecycleState.NEAR)
        {
            // calculate pre-load indexes
            Tile searchTile = null;
            if(firstLoadedSubIndex > 0)
            {
                firstLoadedSubIndex--;
            }
            else if(firstLoadedIndex > 0)
            {
                firstLoadedIndex--;
                searchTile = tiles.get(firstLoadedIndex);
                firstLoadedSubIndex = getSubIndexCount(searchTile) - 1;
            }
    
            // Downward, it takes the next sub-page of the last visible tile, or else sub-page 0 of
            // the next tile that has any sub-pages. searchTile is non-null here and acts as a
            // not-found flag, cleared only when such a tile is found.
            searchTile = tiles.get(lastLoadedIndex);
            if(lastLoadedSubIndex < getSubIndexCount(searchTile) - 1)
            {
                lastLoadedSubIndex++;
            }
            else
            {
                // increment to the first non-empty tile (ignore tiles that "hang" long and don't actually ever show any content)
                for(int i = lastLoadedIndex; i < tiles.size() - 1; ++i) {
                    if(getSubIndexCount(tiles.get(i + 1)) > 0) {
                        searchTile = null;
                        lastLoadedIndex = i + 1;
                        lastLoadedSubIndex = 0;
                        break;
                    }
                }
                if(searchTile != null)
                {
                    // failed to find anything to pre-load
                    lastLoadedIndex = lastVisibleIndex;
                    lastLoadedSubIndex = lastVisibleSubIndex;
                }
            }
        }
        
        // A scroll that leaves all eight indexes unchanged does no work. setContentLifecycle
        // forces a pass, so a new state or window location always reaches the content.
        if(!forceUpdate
                && _firstLoadedIndex == firstLoadedIndex
                && _firstLoadedSubIndex == firstLoadedSubIndex
                && _lastLoadedIndex == lastLoadedIndex
                && _lastLoadedSubIndex == lastLoadedSubIndex
                && _firstVisibleIndex == firstVisibleIndex
                && _firstVisibleSubIndex == firstVisibleSubIndex
                && _lastVisibleIndex == lastVisibleIndex
                && _lastVisibleSubIndex == lastVisibleSubIndex) {
            return;
        }
        
        _firstLoadedIndex = firstLoadedIndex;
        _firstLoadedSubIndex = firstLoadedSubIndex;
        _lastLoadedIndex = lastLoadedIndex;
        _lastLoadedSubIndex = lastLoadedSubIndex;
        _firstVisibleIndex = firstVisibleIndex;
        _firstVisibleSubIndex = firstVisibleSubIndex;
        _lastVisibleIndex = lastVisibleIndex;
        _lastVisibleSubIndex = lastVisibleSubIndex;
        
        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Updating display - firstLoaded:%d/%d, firstVisible:%d/%d, lastVisible:%d/%d, lastLoaded:%d/%d, article:%s", _lifecycleState, firstLoadedIndex, firstLoadedSubIndex, firstVisibleIndex, firstVisibleSubIndex, lastVisibleIndex, lastVisibleSubIndex, lastLoadedIndex, lastLoadedSubIndex, _article.getId());
        
        // unload non-needed content
        SparseArray<ContentPage> loadedContentCopy = _loadedContent.clone();
        for(int idx = 0; idx < loadedContentCopy.size(); ++idx)
        {
            ContentPage contentPage = loadedContentCopy.valueAt(idx);
            int tileIndex = contentPage.tile.index;
            if(tileIndex < firstLoadedIndex || tileIndex > lastLoadedIndex)
            {
                // completely unload this content
                for(int i = 0; i < contentPage.content.length; ++i)
                {
                    removeAndUnloadTile(contentPage.tile, i);
                }
                continue;
            }
            
            // not fully unloaded, so check for partial unloads
            if(tileIndex == firstLoadedIndex)
            {
                for(int i = 0; i < firstLoadedSubIndex; ++i)
                {
                    removeAndUnloadTile(contentPage.tile, i);
                }
            }
            if(tileIndex == lastLoadedIndex)
            {
                for(int i = lastLoadedSubIndex + 1; i < contentPage.content.length; ++i)
                {
                    removeAndUnloadTile(contentPage.tile, i);
                }
            }
        }
        
        // update visible content
        int subPriorityWithinWindow = _windowLocation.getSubPriorityWithinWindow();
        // Inner tiles load every sub-page. The end tiles start at firstVisibleSubIndex or stop at
        // lastVisibleSubIndex.
        for(int tileIndex = firstVisibleIndex; tileIndex <= lastVisibleIndex; ++tileIndex)
        {
            int minSubIndex;
            int maxSubIndex;
            if(tileIndex == firstVisibleIndex)
            {
                if(firstVisibleIndex == lastVisibleIndex)
                {
                    minSubIndex = firstVisibleSubIndex;
                    maxSubIndex = lastVisibleSubIndex;
                }
                else
                {
                    minSubIndex = firstVisibleSubIndex;
                    maxSubIndex = getSubIndexCount(tiles.get(tileIndex)) - 1;
                }
            }
            else if(tileIndex == lastVisibleIndex)
            {
                maxSubIndex = lastVisibleSubIndex;
                minSubIndex = 0;
            }
            else
            {
                minSubIndex = 0;
                maxSubIndex = getSubIndexCount(tiles.get(tileIndex)) - 1;
            }
            // skip over tiles that contain no content
            if(getSubIndexCount(tiles.get(tileIndex)) == 0) {
                continue;
            }
            DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: Calling lifecycle on visible subIndexes %d-%d of tile %d", _lifecycleState, minSubIndex, maxSubIndex, tileIndex);
            for(int subIndex = minSubIndex; subIndex <= maxSubIndex; ++subIndex) {
                ContentPage contentPage = createAndPlaceTile(tiles.get(tileIndex), subIndex);
                // handle failed content loading
                if(contentPage == null) {
                    continue; 
                }
                IContentLifecycle contentLifecycle = contentPage.content[subIndex].getLifecycleDelegate();
                
                // track assets that require display
                if(contentLifecycle.getReadyState() != ReadyState.FULL) {
                    _pendingVisibleContent.add(contentPage.content[subIndex]);
                    DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Added ready handler to tile#%d, subIndex#%d, content.hashCode:%d", _lifecycleState, _pendingVisibleContent.size(), tileIndex, subIndex, contentPage.content[subIndex].hashCode());
                    // some assets may be 'instantly' ready, this handler won't catch that, we have to check it manually
                    contentLifecycle.addReadyToDisplayHandler(_contentReadyHandler);
                    if(contentLifecycle.getReadyState() == ReadyState.FULL) {
                        _contentReadyHandler.onDispatch(contentPage.content[subIndex]);
                    }
                }
                
                // update lifecycle
                switch(_lifecycleState)
                {
                    case IN_VIEW:
                        contentLifecycle.onInView();
                        break;
                    case NEAR:
                        contentLifecycle.onNear(subPriorityWithinWindow, _windowLocation);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                }
            }
        }
 
        // update pre-loaded content
        if((firstLoadedIndex != firstVisibleIndex || firstLoadedSubIndex != firstVisibleSubIndex) && firstLoadedSubIndex != -1)
        {
            Tile tile = tiles.get(firstLoadedIndex);
            ContentPage contentPage = createAndPlaceTile(tile, firstLoadedSubIndex);
            if(contentPage != null)
            {
                switch(_lifecycleState)
                {
                    case IN_VIEW:
                        contentPage.content[firstLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_UP.getSubPriorityWithinWindow(), WindowLocation.NEAR_UP);
                        break;
                    case NEAR:
                        contentPage.content[firstLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_UP.getSubPriorityWithinWindow(), WindowLocation.FAR_UP);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                }
            }
        }
        if((lastLoadedIndex != lastVisibleIndex || lastLoadedSubIndex != lastVisibleSubIndex) && lastLoadedSubIndex != -1)
        {
            Tile tile = tiles.get(lastLoadedIndex);
            ContentPage contentPage = createAndPlaceTile(tile, lastLoadedSubIndex);
            if(contentPage != null)
            {
                switch(_lifecycleState)
                {
                    case IN_VIEW:
                        contentPage.content[lastLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.NEAR_DOWN);
                        break;
                    case NEAR:
                        contentPage.content[lastLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.FAR_DOWN);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                }
            }
        }
    }
    
    /**
     * Registered on every visible sub-page that was not yet fully ready. Dispatches for items that
     * are not FULL, or no longer pending, are ignored. Readiness becomes true only once every
     * pending sub-page has reached FULL. The handler stays registered on the content until
     * removeAndUnloadTile removes it.
     */
    private final Handler<IContent> _contentReadyHandler = new Handler<IContent>() {
        @Override
        public void onDispatch(IContent item) {
            if(item.getLifecycleDelegate().getReadyState() != ReadyState.FULL) {
                // not ready, wait until the next signal occurs
                return;
            }
            // item is ready, stop listening to the signal
            if(_pendingVisibleContent.remove(item)) {
                DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Removed ready handler from content.hashCode:%d", _lifecycleState, _pendingVisibleContent.size(), item.hashCode());
                // if the pending content list is now empty, then this controller is ready to be displayed
                setReadyToDisplay(_pendingVisibleContent.isEmpty());
            }
        }
    };

    @Override
    public void unloadController() {
        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading view controller for %s", _lifecycleState, _article.getId());
        // Saving the scroll position to the collection element so that we are not losing our user position.
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        
        if(_windowSize != null) {
            WindowSize size = _windowSize;
            size.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadContent();
        
        // reset state
        setContentScaleToDefault();
    }

    /**
     * Unloads all loaded content pages
     */
    private void unloadContent() {
        while(_loadedContent.size() > 0)
        {
            ContentPage contentPage = _loadedContent.valueAt(0);
            for(int i = 0; i < contentPage.content.length; ++i)
            {
                if(contentPage.content[i] != null)
                {
                    removeAndUnloadTile(contentPage.tile, i);
                }
            }
        }
    }

    @Override
    public void setContentScaleToDefault() {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
        _scrollView.setScaleToDefault();
    }

    /**
     * Configures the current scroll behaviour based on the size of the view
     */
    private void setScrollDimensionsAndScrollBehavior(float anchorScale) {
        _scrollView.setVerticalOverscrollType(OverscrollType.NONE);
        // have to set scrolling w/h for the algorithm to work, which means scale=1
        List<Tile> tiles = _article.getTiles();
        int totalTileHeight = 0;
        if(tiles.isEmpty())
        {
            // no tiles, scrollable height is 0
            totalTileHeight = 0;
        }
        else
        {
            // scrolling height is equal to the bottom of the last page plus the sum of all gaps
            Tile lastTile = tiles.get(tiles.size() - 1);
            // With four tiles ending at 6000 and a gap of 20, the scrollable height is 6000 + 3 ×
            // 20 = 6060. Only the gaps between tiles count.
            totalTileHeight = lastTile.bounds.bottom + ((tiles.size() - 1) * _unscaledPageGap);
        }
        _scrollView.setDimensionsOfScrollableContent(SnappingType.NONE,
                _article.getDimensions().width, 1f,
                totalTileHeight, 1f,
                false);
        // only the vertical scroll bar is shown
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);
        // calculate width, cap height at collection max height
        int width = _maxDimension.width;
        // The layout height is the scaled content height capped at the collection height. 6060 at
        // scale 0.5 gives 3030, which a max height of 1000 caps to 1000.
        int height = Math.min((int)Math.ceil(totalTileHeight * anchorScale), _maxDimension.height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        
        // the viewport height in unscaled content coordinates
        _unscaledViewportHeight = (anchorScale == 0f) ? 0 : (int) (_maxDimension.height / anchorScale);
        
        Rect zoomRect = new Rect(0, 0, width, height);
        _scrollView.setScalingFactor(anchorScale, anchorScale, zoomRect, true);
    }
    
    private void scrollToCurrentPosition() {
        // calculate the position of the article based on visual scaling
        int totalOffset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, _unscaledPageGap);
        // scroll to the position
        _scrollView.scrollToScaledPosition(0, totalOffset, false, true);
    }

    @Override
    public void onScrollChanged(View scrollView, int currentX, int currentY, int oldX, int oldY) {
        // The display pass runs first so the visible indexes saved below match this scroll
        // position. Before the first complete pass they are still -1.
        _unscaledScrollY = currentY;
        updateDisplay(false);
        
        // Save the article visible position
        int firstVisibleIndex = _firstVisibleIndex;
        int lastVisibleIndex = _lastVisibleIndex;
        ArticleScrollPosition currentPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        int focusIndex = currentPosition != null ? currentPosition.getFocusIndex() : 0;
        // Determine the index nearest focusIndex
        if (firstVisibleIndex >= focusIndex && lastVisibleIndex > focusIndex) {
            focusIndex = firstVisibleIndex;
        } else if(firstVisibleIndex < focusIndex && lastVisibleIndex <= focusIndex) {
            focusIndex = lastVisibleIndex;
        }
        // The descriptor names this controller, so _positionChangedHandler does not scroll again
        // in answer to this update.
        _contentContext.getCollectionElement().setScrollPosition(new ArticleScrollPosition(currentY, firstVisibleIndex, lastVisibleIndex,
                focusIndex), new ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(Direction horizontal, Direction vertical) {
        // Only vertical scrolls are tracked.
        if(vertical == Direction.UP || vertical == Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    /**
     * Get a contentPage that represents a tile
     * @param tile the tile to get the content page for
     * @return returns the content page for a tile, or null
     */
    private ContentPage getContentPage(Tile tile) {
        return _loadedContent.get(tile.index);
    }
    
    /**
     * Gets the total number of sub-viewports that are need to display a tile in available space
     * @param tile the tile to get the sub-index count for
     * @return the number of sub-viewports needed to display a tile
     */
    private int getSubIndexCount(Tile tile) {
        // Requires _unscaledViewportHeight > 0, which updateDisplay checks before any path that
        // gets here. A tile 1200 high with a viewport of 500 needs ceil(2.4) = 3 sub-pages. A tile
        // of height 0 gives 0, and such tiles are treated as holding no content.
        float viewportCount = tile.bounds.height() / (float) _unscaledViewportHeight;
        return (int) Math.ceil(viewportCount);
    }
    
    /**
     * Gets the top and height of a sub-viewport
     * @param tile the tile that the sub-viewport resides in
     * @param subIndex the sub-viewport index into the tile
     * @return the top offset and the height of the subIndex sub-viewport index into the tile 
     */
    private int[] getUnscaledVerticalRange(Tile tile, int subIndex) {
        int subIndexCount = getSubIndexCount(tile);
        int[] range = getUnscaledVerticalRange(tile.bounds.height(), subIndexCount, subIndex);
        range[0] += tile.bounds.top;
        return range;
    }
    
    /**
     * Gets the top offset and height of a sub-index into a tile
     * @param tileHeight the height of the tile
     * @param subIndexCount the sub-index count
     * @param subIndex the sub-index to get the range for
     * @return the top-offset and height of sub-index within a tile
     */
    private int[] getUnscaledVerticalRange(int tileHeight, int subIndexCount, int subIndex) {
        int top;
        int height;
        // Every sub-page but the last gets tileHeight / subIndexCount rounded down, and the last
        // takes the remainder, so the pieces always add up to tileHeight. For 1201 split into 3
        // the ranges are [0,400], [400,400] and [800,401]. Callers pass subIndex in
        // 0..subIndexCount-1.
        if(subIndexCount == 1) {
            // if there is just a single sub-page then return the whole page (shortcut so we don't have to do any calcs)
            top = 0;
            height = tileHeight;
        }
        else if(subIndex < subIndexCount - 1) {
            // top of the tile translates to an offset purely based on how far we are rendered down into the tile
            // height is equal to the divisor height rounded down
            height = tileHeight / subIndexCount;
            top = height * subIndex;
        }
        else {
            // calculate the divisor height (rounded down)
            int divisorHeight = tileHeight / subIndexCount;
            // calculate the height based on divisor times the count, and then subbing that from the total
            // so the last division represents the difference between the start of the last division + height of tile
            int bottom = (subIndexCount - 1) * divisorHeight;
            height = tileHeight - bottom;
            // calculate bottom from divisorHeight times subIndex, which is now known to be subIndexCount - 1
            top = divisorHeight * subIndex;
        }
        return new int[] { top, height };
    }
    
    /**
     * Loads and places a details content page
     * @param tile the tile to display
     * @param subIndex the sub-tile index of the viewable content
     * @return the loaded content, or null
     */
    private ContentPage createAndPlaceTile(Tile tile, int subIndex) {
        ContentPage contentPage = getContentPage(tile);
        if(contentPage != null && contentPage.content[subIndex] != null)
        {
            // already loaded
            return contentPage;
        }
        // load the page
        int totalSubIndexCount = getSubIndexCount(tile);
        int[] range = getUnscaledVerticalRange(tile.dimensions.height, totalSubIndexCount, subIndex);
        Rect renderingBounds = new Rect(0, range[0], tile.dimensions.width, range[0] + range[1]);
        // Scale from the tile's pixel width to the displayed width, for example 1080 / 2160 = 0.5.
        float viewScale = _maxDimension.width / (float) tile.dimensions.width;
        CrossfadeView contentView = _contentFactory.contentForTile(_collectionContext, _article, tile, subIndex, renderingBounds, viewScale);
        if(contentView == null) {
            return null;// failed to load asset
        }
        View view = contentView.getView();
        FrameLayout.LayoutParams params;
        
        // Adding content descriptions on the fly as the view is added
        int pageNumber = tile.index + 1;
        String pageString = _collectionContext.getActivity().getString(R.string.accessibilityPage);
        String articleTitle = _article.getTitle();
        String contentDescription = "";
        // The content description is the Title of the Article, and the page number eg ("Design Day, page 1").
        // If there is not an article title, use the content description "Page 1"
        if (Strings.isNullOrEmpty(articleTitle)) {
            // use the default content description "Page #"
            contentDescription = pageString + " " + pageNumber;
        } else {
            // append the article title. eg. "Design Day, Page 1"
            contentDescription = articleTitle + ", " + pageString + " " + pageNumber;
        }
        view.setContentDescription(contentDescription);
        int[] verticalRange = getUnscaledVerticalRange(tile, subIndex);
        
        // create the content page if we don't already have one
        View gapView = null;
        // The gap view is created only with the first loaded sub-page of a tile, and there is none
        // above tile 0. It sits one gap above the tile's own top. For tile 2 at top 2000 with a
        // gap of 20, the gap starts at 2020 and the tile's first sub-page at 2040.
        if(contentPage == null)
        {
            // create the top gap view
            if(tile.index != 0) 
            {
                // add number of pixels in between scaled images
                gapView = new View(_collectionContext.getActivity());
                gapView.setBackgroundResource(R.color.collection_view_toolbar);
                FrameLayout.LayoutParams gapParams = new FrameLayout.LayoutParams(tile.bounds.width(), _unscaledPageGap);
                if(subIndex == 0) {
                    gapParams.topMargin = verticalRange[0] + _unscaledPageGap * (tile.index - 1);
                }
                else {
                    int[] topGapRange = getUnscaledVerticalRange(tile, 0);
                    // if there are more than one piece then the top gap needs to be calculated from the top of the tile top
                    gapParams.topMargin = topGapRange[0] + _unscaledPageGap * (tile.index - 1);
                }
                _scrollView.addView(gapView, gapParams);
            }
            
            int totalSubPages = getSubIndexCount(tile);
            DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: tile scaled height / _unscaledViewportHeight = %d / %d = %d sub-pages", _lifecycleState, tile.bounds.height(), _unscaledViewportHeight, totalSubPages);
            // The slot array is sized by the sub-page count at the time the page is created.
            contentPage = new ContentPage(tile, totalSubPages, gapView);
            _loadedContent.put(contentPage.tile.index, contentPage);
        }
        
        // add the view to the scroller
        contentPage.content[subIndex] = contentView;
        // contentCount must stay equal to the number of non-null slots; unloading and page removal
        // depend on it.
        ++contentPage.contentCount;
        params = new FrameLayout.LayoutParams(tile.bounds.width(), verticalRange[1]);
        params.topMargin = verticalRange[0] + (_unscaledPageGap * tile.index);

        _scrollView.addView(view, params);
        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Loading tile index=%d, subIndex=%d/%d asset: %s, article: %s", _lifecycleState, tile.index, subIndex, contentPage.content.length, tile.content.uri, _article.getId());
        return contentPage;
    }

    /**
     * Removes, releases and clears the content loaded for a tile at the given sub-index.
     * @param tile the tile to remove the content for
     * @param subIndex the sub-index to remove
     */
    private void removeAndUnloadTile(Tile tile, int subIndex) {
        // Does nothing for a sub-page that is not loaded, so callers may pass any index within the
        // slot array. The gap view is removed together with the tile's last sub-page.
        ContentPage contentPage = getContentPage(tile);
        if(contentPage == null || contentPage.content[subIndex] == null)
        {
            return;
        }
        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading tile index:subIndex=%d:%d, asset: %s, article: %s", _lifecycleState, tile.index, subIndex, tile.content.uri, _article.getId());
        IContent contentToDispose = contentPage.content[subIndex];
        contentPage.content[subIndex] = null;
        --contentPage.contentCount;
        _scrollView.removeView(contentToDispose.getView());
        contentToDispose.getLifecycleDelegate().onExitFar();
        
        // stop listening for readiness of the removed content
        contentToDispose.getLifecycleDelegate().removeReadyToDisplayHandler(_contentReadyHandler);
        if(_pendingVisibleContent.remove(contentToDispose) && _pendingVisibleContent.isEmpty()) {
            setReadyToDisplay(true);
        }
        
        if(contentPage.contentCount == 0)
        {
            _loadedContent.remove(tile.index);
            if(contentPage.gapView != null)
            {
                // remove the top gap view
                _scrollView.removeView(contentPage.gapView);
            }
        }
        else if(contentPage.contentCount < 0) {
            throw new IllegalStateException("Content count is below zero. This should not happen.");
        }
    }

    @Override
    public int getMemoryEstimate(LifecycleState state) {
        if (_maxDimension == null) {
            return 0;
        }
        switch(state)
        {
            case IN_VIEW:
                return _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Config.ARGB_8888) * 3 * 2;
            case NEAR:
                return _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Config.ARGB_8888) * 2;
            default:
                return 0;
        }
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // nothing to do here
    }
    
    @Override
    public View getView() {
        return _scrollView;
    }
    
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        // this controller does not provide a lifecycle delegate of its own
        throw new UnsupportedOperationException("Lifecycle delegate not implemented.");
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always reports that the layer type was not applied.
        return false;
    }

    @Override
    public void setImmediateVisibility(boolean isVisible) {
        // for this implementation, there is no immediate visibility state
    }
    
    /**
     * Contains information regarding the loaded sub-pages of a tile
     */
    private static final class ContentPage {
        public int contentCount = 0;
        public final Tile tile;
        public final IContent[] content;
        public final View gapView;
        
        ContentPage(Tile tile, int contentNumber, View gap) {
            this.tile = tile;
            this.content = new IContent[contentNumber];
            this.gapView = gap;
        }
    }
    
    private final Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> items) {
            for (PropertyChange<CollectionElement> change : items) {
                String propertyName = change.getPropertyName();
                if("scrollPosition".equals(propertyName))
                {
                    ArticleScrollPosition newScrollPosition = (ArticleScrollPosition) change.getNewValue();
                    if(newScrollPosition == null)
                    {
                        newScrollPosition = ArticleScrollPosition.BEGINNING;
                    }
                    boolean resetToBeginning = false;
                    switch(newScrollPosition.getOptions()) {
                        // Besides resetting the zoom after the scroll below, this option
                        // invalidates the memory manager's lifecycle windows.
                        case FORCE_RECALCULATE_PIXELOFFSET:
                            resetToBeginning = true;
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "FORCE_RECALCULATE_PIXELOFFSET on %s", _article.getName());
                            _memoryManager.onLifecycleWindowsInvalidated();
                            break;
                        case NONE:
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "NONE on %s", _article.getName());
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.ARTICLE_CONTROLLER, "Unrecognized ScrollPositionOptions: %s", newScrollPosition.getOptions());
                            break;
                    }
                    // update ourselves (only if the change came from elsewhere)
                    ScrollDescriptor scrollDesc = (ScrollDescriptor) change.getOrigin();
                    if(scrollDesc.caller != PdfFitWidthArticleContentViewController.this) {
                        // stop any current animations, and then scroll to the new position
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }
                    if(resetToBeginning)
                    {
                        setContentScaleToDefault();
                    }
                }
            }
        }
    };

}
