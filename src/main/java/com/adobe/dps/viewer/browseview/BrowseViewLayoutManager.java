/*
 * Lays out a grid of cards from a CardMatrix as a vertically scrolling RecyclerView list, where
 * the scroll position is a single pixel offset from the top of the content. Each layout pass and
 * each scroll call fillGrid, which converts the viewport's pixel range into matrix rows, reuses or
 * creates the card views for those rows and recycles the rest. While the browse view is focused,
 * cards entering the viewport have their impressions tracked, and HTML cards are switched in and
 * out of focus. Near the end of the content, a background load of more collection elements is
 * started, with a progress bar below the last row until it finishes. The pixel offset and the
 * first visible card can be saved and later restored, even when the grid height has changed.
 */
package com.adobe.dps.viewer.browseview;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import androidx.core.view.accessibility.AccessibilityEventCompat;
import androidx.core.view.accessibility.AccessibilityRecordCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.browseview.view.BrowseView;
import com.adobe.dps.viewer.browseview.view.CardView;
import com.adobe.dps.viewer.browseview.view.HtmlCardView;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.controller.BrowseViewController;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.CardMatrix;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {
    /**
     * The vertical offset effectively depicts the diff top viewport & top of the browseview
     */
    private int yOffset = 0;
    /**
     * Collaborators are injected through the constructor; the network signal is subscribed in
     * onAttachedToWindow and unsubscribed in onDetachedFromWindow.
     */
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;
    private final ChromeCustomization _chromeCustomization;
    /**
     * Set in onAttachedToWindow; methods that read it before then return early or return defaults.
     */
    BrowseView _browseView = null;

    /**
     * Taken from the CardAdapter in onAdapterChanged; every row, column and height computation
     * reads it.
     */
    CardMatrix _cardMatrix = null;

    /**
     * Number of content pixels scrolled past the top of the viewport: 0 at the top, never below 0
     * after a scroll. Laid-out children are positioned relative to it.
     */
    int _startingRowPx = 0; // starting row in pixels

    /**
     * Reset to -1 on adapter change, computed lazily by getBrowseViewMaxHeight and refreshed
     * whenever the matrix reports added cards.
     */
    int _browseViewMaxHeight = -1; // -1 until computed

    /**
     * Atomic because it is set on the layout thread and cleared on the executor thread when the
     * load-more operation ends; compareAndSet lets only one load request run at a time.
     */
    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    /**
     * Set once the offline toast has been shown, so it appears once per outage; it also blocks
     * prefetching until the network handler sees the device online again.
     */
    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);

    /**
     * Shown below the last row while more elements are loading
     */
    ProgressBar _progressBar = null;

    /**
     * Indicates whether the browseview layout manager was "on focus" during the last
     * layout pass
     */
    boolean _isOnFocusDuringLastLayoutPass = false;

    /**
     * Indicates whether card were focused (and tracked for impression) during the
     * focused layout pass.
     */
    SparseBooleanArray _isCardFocusedDuringLastLayoutPass = null;

    /**
     * Current HtmlCardViews tracked for setOnFocus() when layout, which are set to
     * unfocused when view unfocus
     */
    HashSet<HtmlCardView> _htmlCardViewsShownInCurrentLayoutPass = null;

    /**
     * Fires when the matrix gains cards; the new height is read from the matrix itself, so the
     * added count does not enter the computation.
     */
    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(Integer cardsAddedCount) {
            recalculateBrowseViewMaxHeight();
        }
    };

    /**
     * When connectivity returns, the offline toast may be shown again, and a prefetch that was
     * blocked while offline is retried at once rather than waiting for the next scroll.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    /**
     * Only stores collaborators and logs; no signal is subscribed until the manager is attached to
     * a window.
     */
    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
                                   BrowseViewController controller, ChromeCustomization chromeCustomization) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
        _chromeCustomization = chromeCustomization;
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager(%x) for %x",
                hashCode(),
                _controller.hashCode());
    }

    /**
     * The RecyclerView is expected to be a BrowseView; the cast assumes it.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView)view;
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    /**
     * Removing the handler keeps a detached view from being laid out or prefetched by network
     * changes.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    /**
     * Both adapters are expected to be CardAdapter instances. The cards-added handler moves from
     * the old matrix to the new one, so only the current matrix drives height updates. The scroll
     * offset and the cached height are reset, which returns the view to the top of the new
     * content.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
                                 RecyclerView.Adapter newAdapter) {
        if (oldAdapter != null) {
            CardMatrix cardMatrix = ((CardAdapter) oldAdapter).getCardMatrix();
            if(cardMatrix != null) {
                cardMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }
        _cardMatrix = ((CardAdapter) newAdapter).getCardMatrix();
        super.onAdapterChanged(oldAdapter, newAdapter);
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);
        _startingRowPx = 0;
        _browseViewMaxHeight = -1;
    }

    /**
     * Scrolling is allowed only when the grid's total height exceeds the viewport; a grid that
     * fits on screen cannot move.
     */
    @Override
    public boolean canScrollVertically() {
        if (_browseView == null) {
            return false;
        }
        return getBrowseViewMaxHeight() > getVerticalSpace();
    }

    /**
     * Range, extent and offset share the same pixel units, so the scrollbar thumb size is
     * viewport/maxHeight and its position is _startingRowPx/maxHeight.
     */
    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getBrowseViewMaxHeight();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _startingRowPx;
    }

    /**
     * Cards size themselves; actual sizes come from measureChildWithMargins in fillGrid.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Every attached view is scrapped before filling, so on this path fillGrid's reuse map is
     * empty and each visible card is fetched through the recycler and positioned again. The
     * controller is notified only when the matrix has cards.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler,
                                 RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (_cardMatrix != null && _cardMatrix.getCount() != 0) {
            fillGrid(recycler, state);
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }


    /**
     * Returning true tells RecyclerView the focus request is handled here, so it does not scroll
     * to bring the focused child into view.
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        return true;
    }

    /**
     * Reuses the children still attached from the previous pass, keyed by card index, and fetches
     * the others from the recycler. Visible cards are laid out at positions derived from their
     * matrix location and _startingRowPx. Focus, impressions and the loading indicator are then
     * updated, and leftover views are recycled.
     */
    void fillGrid(RecyclerView.Recycler recycler,
                  RecyclerView.State state) {
        Trace.beginSection("fillGrid");
        int startRow;
        // Example: _startingRowPx 250 with an 800 px viewport covers content pixels 250 to 1050.
        int endRowPx = _startingRowPx + getVerticalSpace();
        // A viewport with no height has nothing to show, so the pass stops before touching any
        // view.
        if (endRowPx <= _startingRowPx) {
            Trace.endSection();
            return;
        }
        // With topMargin 20, gutter 10 and cellHeight 90, pixel 250 maps to row 2 and pixel 1050
        // to row 10, clamped to the last matrix row.
        startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        int endRow = Math.min(getMatrixRow(endRowPx), _cardMatrix.getHeight()-1);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager(%x) fillgrid rowIndex[%s, %s], rowPixels[%s, %s], childCount[%s] for %s",
                hashCode(), startRow, endRow, _startingRowPx, endRowPx, getChildCount(), _controller.getContentElement().getEntityId());
        if (startRow < 0) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startRow);
            Trace.endSection();
            return;
        }
        SparseBooleanArray usedIndices = new SparseBooleanArray();
        // The last adapter position is reserved for the progress bar; cards occupy the positions
        // before it.
        int loadingIndex = _browseView.getAdapter().getItemCount() - 1;

        /**
         * isOnFocus indicates whether the browse view is currently on focus.
         */
        boolean isOnFocus = _browseView.getIsOnFocus();
        // When focus has just been gained, the record of already-impressed cards is cleared, so
        // every card visible now is tracked again.
        if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
            _isCardFocusedDuringLastLayoutPass= new SparseBooleanArray();
        }
        /**
         * The cardIndex is set to true for every card laid out while on focus. Cards
         * already focused in the last focused layout pass are not tracked for
         * impression again.
         */
        SparseBooleanArray newIsCardFocusedDuringLastLayoutPass = new SparseBooleanArray();

        // Map of already attached views in recycling layout pool
        SparseArray<View> recycledViews = new SparseArray<>(getChildCount());
        // Views still attached here were moved by offsetChildrenVertical during a scroll and are
        // already at their correct positions, so they can be reattached without being measured
        // again.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof CardView) {
                CardView cardView = (CardView)view;
                int index = _cardMatrix.getCardIndex(cardView.getCard());
                recycledViews.put(index, view);
            } else if (view instanceof ProgressBar) {
                recycledViews.put(loadingIndex, view);
            }
        }

        // Detach everything from our view hierarchy so we can reuse them; the unused ones are recycled later
        for (int i = 0; i < recycledViews.size(); i++) {
            // Detaching instead of removing keeps each view alive, so it can be reattached cheaply
            // if its card is still visible.
            detachView(recycledViews.valueAt(i));
        }

        // Layout & place the card views
        int lateralMargin = _browseView.getLateralMarginPx();
        int topMargin = _browseView.getTopMarginPx();
        int gutter = _browseView.getGutterPx();
        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();
        // The previous set is kept so that HTML cards that drop out of the viewport can be
        // unfocused after the loop.
        HashSet<HtmlCardView> oldHtmlCardViewsShown = _htmlCardViewsShownInCurrentLayoutPass;
        _htmlCardViewsShownInCurrentLayoutPass = new HashSet<>();
        // Rows are walked top to bottom and columns left to right; empty cells return null and are
        // skipped.
        for(int row = startRow; row <= endRow; row++) {
            for(int col = 0; col < _cardMatrix.getWidth(); col++) {
                Card card = _cardMatrix.get(row, col);
                if (card == null) {
                    continue;
                }
                int cardIndex = _cardMatrix.getCardIndex(card);
                View child = recycledViews.get(cardIndex);
                // If the same card is returned for more than one cell, only the first of those
                // cells lays it out, attaches it and tracks it.
                if (!usedIndices.get(cardIndex)) {
                    // Create the view if it wasn't attached before, otherwise reattach it
                    if (child == null) {
                        // Indices past the adapter or the layout state's item count are not
                        // fetched from the recycler; the state check ends the current row's column
                        // loop.
                        if (cardIndex < _browseView.getAdapter().getItemCount()) {
                            if (cardIndex < state.getItemCount()) {
                                child = recycler.getViewForPosition(cardIndex);
                                if (child instanceof CardView) {
                                    addView(child); // RecyclerView will take the ownership of this View.
                                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST);
                                    int heightSpec = 0; // UNSPECIFIED
                                    measureChildWithMargins(child, widthSpec, heightSpec);

                                    int decoratedLeft;
                                    int decoratedTop;
                                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                                    if(layoutParams instanceof RecyclerView.LayoutParams ){
                                        RecyclerView.LayoutParams cardLayoutParams = (RecyclerView.LayoutParams)layoutParams;
                                        decoratedTop = cardLayoutParams.topMargin;
                                        decoratedLeft = cardLayoutParams.leftMargin;
                                    } else {
                                        decoratedLeft = 0;
                                        decoratedTop = 0;
                                    }
                                    // A template width of -1 places the card without the lateral
                                    // margin; other cards are offset by it. Columns step by gutter
                                    // plus cell width.
                                    if (card.getTemplate().getWidth() == -1) {
                                        decoratedLeft += (card.getLocation().column * (gutter + cellWidth));
                                    } else {
                                        decoratedLeft += lateralMargin + (card.getLocation().column * (gutter + cellWidth));
                                    }
                                    // Example: row 3 with topMargin 20, gutter 10, cellHeight 90
                                    // and _startingRowPx 250 gives a top of 20 + 300 - 250 = 70,
                                    // plus any top margin from the layout params.
                                    decoratedTop += (topMargin + (card.getLocation().row * (gutter + cellHeight)) - _startingRowPx);

                                    int decoratedRight = decoratedLeft + child.getMeasuredWidth();
                                    int decoratedBottom = decoratedTop + child.getMeasuredHeight();
                                    layoutDecorated(child, decoratedLeft, decoratedTop, decoratedRight, decoratedBottom);
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Reattached views are removed from the map so the final recycle loop does
                        // not hand them back to the recycler.
                        attachView(child);
                        recycledViews.remove(cardIndex);
                    }

                    usedIndices.put(cardIndex, true);

                    // Impressions run on the background executor. A card already focused in the
                    // previous focused pass is skipped, so scrolling while focused tracks each
                    // card once for as long as it stays in view.
                    if (isOnFocus)  {
                        if (!_isCardFocusedDuringLastLayoutPass.get(cardIndex)) {
                            trackImpression(card);
                            if (child instanceof HtmlCardView) {
                                ((HtmlCardView) child).setOnFocus(isOnFocus);
                            }
                        }
                        // Every card visible while focused is recorded, so one that leaves and
                        // later returns is tracked again.
                        newIsCardFocusedDuringLastLayoutPass.put(cardIndex, true);
                    }

                    if (child instanceof HtmlCardView) {
                        _htmlCardViewsShownInCurrentLayoutPass.add((HtmlCardView)child);
                    }
                }
            }
        }

        // HTML cards visible in the previous pass but not in this one are switched out of focus.
        if (oldHtmlCardViewsShown != null) {
            for (HtmlCardView hcv : oldHtmlCardViewsShown) {
                if (hcv != null && (_htmlCardViewsShownInCurrentLayoutPass == null ||
                        !_htmlCardViewsShownInCurrentLayoutPass.contains(hcv))) {
                    hcv.setOnFocus(false);
                }
            }
        }

        // Once the viewport extends past the last row, show the loading indicator or the offline notice
        if (_cardMatrix.getHeight() * (gutter + cellHeight) + topMargin < endRowPx) {
            if (_isLoadMoreRequested.get()) {
                View view = recycledViews.get(loadingIndex);
                if (view instanceof ProgressBar) {
                    // Keep the progress bar attached if it is already attached
                    attachView(view);
                    recycledViews.remove(loadingIndex);
                } else {
                    // Otherwise, create new progress bar and add it to the hierarchy
                    view = recycler.getViewForPosition(loadingIndex);
                    if (view instanceof ProgressBar) {
                        // The field is kept so the background load can hide the bar when the
                        // operation ends.
                        _progressBar =  (ProgressBar)view;
                        _progressBar.setVisibility(View.VISIBLE);
                        addView(_progressBar);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST);
                        int heightSpec = 0; // UNSPECIFIED
                        measureChildWithMargins(_progressBar, widthSpec, heightSpec);

                        int decoratedLeft = 0;
                        // The bar sits directly under the last row and is a quarter of a cell
                        // high, matching the extra scroll room scrollVerticallyBy leaves.
                        int decoratedTop = (topMargin + ((_cardMatrix.getHeight() * (gutter + cellHeight)) - _startingRowPx));
                        int decoratedRight = _browseView.getWidth();
                        int decoratedBottom = decoratedTop + _browseView.getCellHeight() / 4;
                        layoutDecorated(_progressBar, decoratedLeft, decoratedTop, decoratedRight, decoratedBottom);
                    }
                }
                usedIndices.put(loadingIndex, true);
            } else if (!_networkUtils.isOnline()) {
                // User is already at the end of the canvas and his network is disconnected.
                // Show a toast notifying the user there is no internet.
                if (_isUserNotifiedOfNoInternet.compareAndSet(false, true)) {
                    DpsLog.toast(
                            DpsLogCategory.BROWSE_VIEW,
                            _chromeCustomization,
                            "No internet connection");
                }
            }
        }

        // After laying out everything, we have some spare Views, recycle them
        for(int i = 0; i < recycledViews.size(); i++) {
            // Views are recycled rather than dropped, so later passes can rebind them to other
            // cards.
            recycler.recycleView(recycledViews.valueAt(i));
        }

        // Replacing the map instead of merging it makes the record hold only the cards visible in
        // this pass.
        _isCardFocusedDuringLastLayoutPass = newIsCardFocusedDuringLastLayoutPass;
        _isOnFocusDuringLastLayoutPass = isOnFocus;

        // Runs after every layout and scroll, so moving toward the end keeps the next page loading
        // ahead of the user.
        prefetchMoreElementsIfNecessary();
        Trace.endSection();
    }

    /**
     * The content element's type selects the analytics tracker; Banner and DynamicBanner share
     * one, and other types are not tracked. The work runs on the background executor, off the
     * layout pass.
     */
    private void trackImpression(final Card card) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentElement contentElement = card.getContentElement();
                CollectionElement collectionElement = card.getCollectionElement();
                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Banner || contentElement instanceof DynamicBanner) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection) {
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no children there is no laid-out content to move, and the 0 return tells
        // RecyclerView nothing was consumed.
        int childCount = getChildCount();
        if (childCount == 0) {
            return 0;  // nothing laid out, nothing to scroll
        }

        // The new offset is clamped at 0 so it can only be used for the row checks; the applied
        // offset comes from delta below.
        int newStartingRowPx = Math.max(0, _startingRowPx + dy);
        boolean isTopReached = getMatrixRow(newStartingRowPx) <= 0;

        int viewPortEndPx = newStartingRowPx + getVerticalSpace();
        int bottomReachedFactor = 0;
        int matrixRowIndex = getMatrixRow(viewPortEndPx);
        // The bottom is considered reached once the viewport's end maps to the last matrix row.
        if(matrixRowIndex >=_cardMatrix.getHeight()-1){
            bottomReachedFactor = 1;
        }
        // delta uses the child-offset sign convention, the opposite of dy: scrolling down by 50
        // moves children by -50.
        int delta = -dy;//distance to scroll by
        if (dy > 0) { //scroll down
            if (bottomReachedFactor != 0) {
                // Example: _startingRowPx 200, viewport 800 and max height 1020 give -20, so a dy
                // of 50 moves only 20 px. With more elements to load and cellHeight 90, the limit
                // drops by 22 to -42, leaving room for the progress bar.
                int maxScrollDelta = (_startingRowPx + getVerticalSpace()) - getBrowseViewMaxHeight();
                if (canLoadMoreElements()) {
                    // Leave room for the loading indicator below the last row
                    maxScrollDelta -= _browseView.getCellHeight() / 4;
                }
                delta = Math.max(delta, maxScrollDelta);
            }
        } else  {
            // At the top, delta is capped by the current offset: dy of -50 with _startingRowPx 30
            // moves 30 px and lands at 0.
            if (isTopReached) {
                delta = Math.min(-dy, _startingRowPx);
            }
        }

        _startingRowPx -= delta;
        // Existing children are shifted before fillGrid runs, so views that stay visible keep
        // correct positions when reattached.
        offsetChildrenVertical(delta);
        DpsLog.v(DpsLogCategory.BROWSE_VIEW,
                    "BrowseViewLayoutManager(%x) [ViewPort %s, %s] scrollVerticallyBy() dy=%s, translated to delta=%s",
                    hashCode(),
                    _startingRowPx,
                    viewPortEndPx - delta,
                    dy,
                    delta);
        fillGrid(recycler, state);
        // While more elements can load, a downward scroll reports the full dy as consumed even if
        // less content was moved; otherwise the actual distance is reported so RecyclerView can
        // detect the edge.
        return dy > 0 && canLoadMoreElements() ? dy : -delta;
    }

    /**
     * The visible range reported to accessibility services comes from the matrix rows in view
     * rather than from child order.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler,
                                               RecyclerView.State state, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        if (record == null) {
            return;
        }

        RecyclerView.Adapter adapter = _browseView.getAdapter();
        if (adapter != null) {
            // The item count subtracts the reserved progress-bar position, so only cards are
            // counted.
            record.setItemCount(adapter.getItemCount() - 1);
        }
    }

    /**
     * The next fillGrid sees focus newly gained, clears the impression record and tracks every
     * visible card.
     */
    public void onFocus() {
        // Lay the cards out again so the visible ones get focused
        requestLayout();
    }

    /**
     * Unfocuses every HTML card shown in the last pass and clears focus tracking, so the next
     * focused layout starts a fresh impression record.
     */
    public void onUnfocus() {
        if (_htmlCardViewsShownInCurrentLayoutPass != null) {
            for (HtmlCardView htmlCardView : _htmlCardViewsShownInCurrentLayoutPass) {
                if (htmlCardView != null) {
                    htmlCardView.setOnFocus(false);
                }
            }
            _htmlCardViewsShownInCurrentLayoutPass = null;
        }
        _isCardFocusedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    /**
     * True while the collection's leading chunk exists and still has elements to fetch; it decides
     * the extra scroll room and the scroll return value.
     */
    private boolean canLoadMoreElements() {
        ISignalingPagedChunk leadingChunk = _browseView.getCollection().getLeadingChunk();
        return leadingChunk != null && !leadingChunk.isComplete();
    }

    /**
     * Called after every fillGrid and when the network comes back online. At most one load request
     * runs at a time; the cards-added signal then refreshes the grid height.
     */
    private void prefetchMoreElementsIfNecessary() {
        final int viewPortEndPx = _startingRowPx + getVerticalSpace();
        final Collection collection = _browseView.getCollection();
        if (collection == null) {
            return;
        }

        final ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
        if (leadingChunk == null) {
            return;
        }

        // More elements are requested if:
        // 1. The user hasn't been notified of a missing internet connection.
        // 2. The viewport ends within four screen heights of the end of the grid.
        // 3. The leading chunk of the collection is incomplete (there are some more elements to load).
        // 4. No load more operation is already running on the collection.
        boolean shouldLoadMore = !_isUserNotifiedOfNoInternet.get() &&
                viewPortEndPx > getBrowseViewMaxHeight() - getVerticalSpace() * 4 &&
                !leadingChunk.isComplete() &&
                !(collection.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation);
        // Invoke the load more elements operation on the collection if necessary
        if (shouldLoadMore && _isLoadMoreRequested.compareAndSet(false, true)) {
            // Loading and waiting happen off the layout thread; the flag stays set until the
            // operation ends so later layout passes do not start another load.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    Operation operation = collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                    if (operation == null) {
                        // A null operation means no load was started, so the flag is cleared right
                        // away and a later pass may try again.
                        _isLoadMoreRequested.set(false);
                        return;
                    }

                    if (operation != null) {
                        try {
                            operation.waitForCompletion();
                        } catch (OperationException e) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", e.getMessage());
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", e.getMessage());
                            e.printStackTrace();
                        } finally {
                            // The flag is cleared whether the operation succeeds, fails or is
                            // interrupted; otherwise no further load could be requested.
                            _isLoadMoreRequested.set(false);
                            if (_progressBar != null) {
                                // View visibility is changed on the UI thread because this block
                                // runs on the executor.
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Scans the viewport's first row left to right and returns the first card's index; 0 when
     * there is no matrix or the row has no card.
     */
    private int findFirstVisibleItemPosition() {
        // Returning the first card index in the viewport
        if (_cardMatrix != null) {
            int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
            if (startRow < _cardMatrix.getHeight()) {
                for(int col = 0; col < _cardMatrix.getWidth(); col++) {
                    Card card = _cardMatrix.get(startRow, col);
                    if (card != null) {
                        return _cardMatrix.getCardIndex(card);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Scans the viewport's last visible row right to left and returns the last card's index; 0
     * when none is found.
     */
    private int findLastVisibleItemPosition() {
        // Returning the last card index in the viewport
        if (_cardMatrix != null) {
            int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight()-1);
            for(int col = _cardMatrix.getWidth() - 1; col >= 0; col--) {
                Card card = _cardMatrix.get(endRow, col);
                if (card != null) {
                    return _cardMatrix.getCardIndex(card);
                }
            }
        }
        return 0;
    }

    /**
     * Height of the area cards can occupy, without vertical padding; 0 before the view has been
     * measured.
     */
    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }


    /**
     * Pixel step between the tops of two consecutive rows; 0 without a browse view, which makes
     * getMatrixRow return 0.
     */
    private int getRowHeight() {
        if(_browseView != null) {
            return _browseView.getCellHeight() + _browseView.getGutterPx();
        }
        return 0;
    }

    /**
     * Maps a content pixel to a row index, clamped to [0, height - 1]. The half-gutter shift puts
     * row boundaries in the middle of each gutter: with topMargin 20, gutter 10 and cellHeight 90,
     * pixel 215 is the first pixel of row 2.
     */
    private int getMatrixRow(int pixelY) {
        int value = 0;
        if(_browseView != null && _cardMatrix != null && getRowHeight() > 0 ) {
            double dpsRow = Math.max(pixelY - _browseView.getTopMarginPx() + _browseView.getGutterPx() * 0.5, 0) / getRowHeight();
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) getMatrixRow(%d)=%f",
                    hashCode(),
                    pixelY,
                    dpsRow);
            value = Math.min((int)dpsRow, _cardMatrix.getHeight()-1);
        }
        return value;
    }

    /**
     * Returns the fractional position of a pixel within its row, using the same half-gutter shift
     * as getMatrixRow. Pixels above the first boundary are measured against the top margin and
     * give a negative value. From the last row on, the value counts past the last row's start and
     * can exceed 1. Example: pixel 250 gives 2.35, reduced to 0.35.
     */
    private double getMatrixRowOffset(int pixelY) {
        double result = 0;
        if(_browseView != null &&_cardMatrix != null) {
            double offset = pixelY - _browseView.getTopMarginPx() + _browseView.getGutterPx() * 0.5;
            double baseHeight;
            if(offset >= 0) {
                baseHeight = getRowHeight();
            }
            else {
                baseHeight = _browseView.getTopMarginPx();
            }

            if(baseHeight > 0) {
                result = offset / baseHeight;
            }
            if( result >= _cardMatrix.getHeight() - 1 ) {
                result -= (_cardMatrix.getHeight() - 1);
            } else if( result >= 1 ) {
                result -= Math.floor(result);
            }
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) getMatrixRowOffset(%d)=%f",
                    hashCode(),
                    pixelY,
                    result);
        }
        return result;
    }

    /**
     * Inverse of getMatrixRowOffset combined with the card's matrix row. Example: a card in row 2
     * with offset 0.35 gives 200 + 20 - 5 + 35 = 250 under the same geometry; negative offsets
     * scale by the top margin and the result is clamped at 0.
     */
    private int getPixelY(int firstVisibleItemIndex, double firstVisibleItemOffset) {
        int rowIndex;
        double rowOffset;
        if(_browseView != null && _cardMatrix != null) {
            rowIndex = _cardMatrix.get(firstVisibleItemIndex).getLocation().row;
            rowOffset = firstVisibleItemOffset;
            double pixelYOffset;
            if(rowOffset >= 0) {
                pixelYOffset = rowOffset * getRowHeight();
            } else {
                pixelYOffset = rowOffset * _browseView.getTopMarginPx();
            }
            double pixelY = Math.round(rowIndex * getRowHeight() + _browseView.getTopMarginPx()- _browseView.getGutterPx() * 0.5 + pixelYOffset);
            return (int) Math.max(pixelY, 0);
        }
        return 0;
    }

    /**
     * Total content height is the top margin plus one cell and one gutter per row: 20 + 10 * (10 +
     * 90) = 1020 for ten rows.
     */
    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null && _cardMatrix != null) {
            _browseViewMaxHeight = _browseView.getTopMarginPx() +
                    _browseView.getGutterPx() * _cardMatrix.getHeight() +
                    _browseView.getCellHeight() * _cardMatrix.getHeight();
        }
    }

    /**
     * Lazily computes the height while it holds -1; if the view or matrix is missing it stays -1.
     */
    private int getBrowseViewMaxHeight() {
        if (_browseViewMaxHeight == -1) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }

    /**
     * Stores both the raw pixel offset and a geometry-independent position (first visible card and
     * fractional row offset), so restore can choose whichever still matches the layout.
     */
    public Parcelable saveInstanceState() {
        SavedState savedState = new SavedState();
        savedState._browseViewMaxHeight = getBrowseViewMaxHeight();
        savedState._startingRowPx = _startingRowPx;
        savedState._firstVisibleItemIndex = findFirstVisibleItemPosition();
        savedState._firstVisibleItemOffset = getMatrixRowOffset(_startingRowPx);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager(%x).saveInstanceState(%x) %d",
                hashCode(),
                savedState.hashCode(),
                _startingRowPx);

        return savedState;
    }

    /**
     * Restores by scrolling, not by assigning _startingRowPx, so scrollVerticallyBy clamps the
     * move and refreshes the visible cards. Nothing happens before the view is attached or with no
     * saved state.
     */
    public void restoreInstanceState(Parcelable savedState_parcel) {
        SavedState savedState = (SavedState)savedState_parcel;
        if (_browseView == null) {
            return;
        }
        if (savedState == null) {
            return;
        }
         DpsLog.d(DpsLogCategory.BROWSE_VIEW,"BrowseViewLayoutManager(%x).restoreInstanceState(%x) %d/%d",
                hashCode(),
                savedState_parcel.hashCode(),
                _startingRowPx,
                savedState._startingRowPx);

         // An unchanged grid height means pixel offsets still refer to the same rows; otherwise
         // the saved card's row and fractional offset are converted with the current geometry.
         if (savedState._browseViewMaxHeight == getBrowseViewMaxHeight()) {
             this.yOffset = savedState._startingRowPx;
         } else {
             // Find the y-offset corresponding to its old position's row and offset vs the new browse view height
             this.yOffset = getPixelY(savedState._firstVisibleItemIndex, savedState._firstVisibleItemOffset);
         }

         // yOffset becomes the distance from the current offset to the target, which is the amount
         // to scroll.
         yOffset -= _startingRowPx;

        if(yOffset != 0) {
            // The restore runs inside a layout pass, where RecyclerView refuses a scroll; it is
            // posted to run after the pass.
            final int restoreDelta = yOffset;
            _browseView.post(new Runnable() {
                @Override
                public void run() {
                    _browseView.scrollBy(0, restoreDelta);
                }
            });
        }
    }


    /**
     * Parcel fields are written and read in the same fixed order; changing one side without the
     * other breaks restoring.
     */
    static class SavedState implements Parcelable {
        int _browseViewMaxHeight;
        int _startingRowPx;
        int _firstVisibleItemIndex;
        double _firstVisibleItemOffset;

        public SavedState() {

        }

        SavedState(Parcel inParcel) {
            _browseViewMaxHeight = inParcel.readInt();
            _startingRowPx = inParcel.readInt();
            _firstVisibleItemIndex = inParcel.readInt();
            _firstVisibleItemOffset = inParcel.readDouble();
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(_browseViewMaxHeight);
            out.writeInt(_startingRowPx);
            out.writeInt(_firstVisibleItemIndex);
            out.writeDouble(_firstVisibleItemOffset);
        }
    }
}
