/*
 * Lays cards out on a grid whose column and row counts come from the adapter's CardMatrix, and
 * sizes each cell from the collection layout's margins, gutter and cell aspect ratio.
 * setLayoutManager and setAdapter must run before measuring. setAdapter collects one distilled
 * template per card template and shares that array with the adapter. onMeasure then computes the
 * cell width and releases the ready latch, either at once or after a background distill job has
 * filled the placeholder templates. Per-card HtmlCardWebView instances are cached until a memory
 * signal, a low-memory add, or unload clears them.
 */
package com.adobe.dps.viewer.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.browseview.BrowseViewLayoutManager;
import com.adobe.dps.viewer.browseview.CardAdapter;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.view.DpsRecyclerView;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.CardMatrix;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.LayoutCardTemplate;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * BrowseView is where cards are distributed on the screen.
 */
public class BrowseView extends DpsRecyclerView {
    /**
     * Filled by the application graph injection in the constructor; null before that call returns.
     */
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DeviceUtils _deviceUtils;
    @Inject MemoryManager _memoryManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private BrowseViewLayoutManager _layoutManager;
    /**
     * Stays null until setAdapter; while null, onMeasure reports a size of 0x0.
     */
    CardMatrix _matrix = null;
    private CollectionElement _collectionElement = null;
    /**
     * -1 means not yet computed; the lazy getters fill these on first use and resetView puts them
     * back to -1.
     */
    private int _lateralMarginPx = -1, _topMarginPx = -1, _gutterPx = -1;
    private Collection _collection = null;
    /**
     * Set only in onMeasure, so it reads 0 before the first measure with a non-empty matrix.
     */
    private int _cellWidth = 0;
    private float _cellAspectRatio = -1;
    /**
     * Keyed by card template index; the adapter receives this same array, and the background
     * distill job reads its entries from it.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<>();
    private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();

    /**
     * Released once per adapter, after a measure has produced a positive cell width and every
     * template is distilled.
     */
    private CountDownLatch _readyLatch = new CountDownLatch(1);

    private boolean _isOnFocus = false;

    private Context _context;
    /**
     * _isDistilled is true when every template is ready; _isDistilling keeps onMeasure from
     * queuing a second background job.
     */
    private boolean _isDistilled = false;
    private boolean _isDistilling = false;
    private DisplayMetrics _displayMetrics;

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        // Injection has to come first, because _memoryManager is used on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _displayMetrics = context.getResources().getDisplayMetrics();

        // listens for low memory events in the app
        // to purge all the views we've cached
        _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
        // Both signals share one handler instance, and unload removes that same instance from
        // each.
        _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", this.hashCode());
    }

    @Override
    protected boolean canScrollVertically() {
        // Relies on setLayoutManager having run, since _layoutManager is only assigned there.
        return this._layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        return this._readyLatch;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast means any layout manager other than a BrowseViewLayoutManager fails with a
        // ClassCastException.
        _layoutManager = (BrowseViewLayoutManager) layout;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        CardAdapter cardAdapter = (CardAdapter) adapter;
        _matrix = cardAdapter.getCardMatrix();
        _collectionElement = cardAdapter.getCollectionElement();
        _collection = cardAdapter.getCollection();

        // Starts true and flips to false as soon as any template has no distilled version for this
        // matrix and screen size.
        _isDistilled = true;
        // Create all distilled templates
        for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
            CardTemplate cartTmplt = lct.getCardTemplate();
            if (cartTmplt.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
                _distilledTemplates.put(cartTmplt.getIndex(), cartTmplt.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
            } else {
                _isDistilled = false;
                // An empty placeholder is stored so the background job later finds an entry under
                // this index to pass to distill.
                _distilledTemplates.put(cartTmplt.getIndex(), new DistilledCardTemplate());
            }
        }
        // We only distill the templates asynchronously, if we need to
        cardAdapter.setDistilledTemplates(_distilledTemplates);

        // Cached dimensions are cleared before super.setAdapter triggers layout, so the new
        // collection's margins and ratio are read.
        this.resetView();

        super.setAdapter(adapter);
    }

    /**
     * Whether this is the current page (the view is currently visible / on focus)
     */
    public void setIsOnFocus(boolean isOnFocus) {
        this._isOnFocus = isOnFocus;
    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return this.getLateralMarginPx(this.getMeasuredWidth());
    }

    public int getTopMarginPx() {
        return this.getTopMarginPx(this.getMeasuredHeight());
    }

    public int getGutterPx() {
        return this.getGutterPx(this.getMeasuredWidth());
    }

    /**
     * Converts the layout's dimensional string against the given width and caches the result, so
     * later calls ignore the argument until resetView; with no collection it returns -1.
     */
    private int getLateralMarginPx(int measuredWidth) {
        if (_collection != null && _lateralMarginPx == -1) {
            _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, measuredWidth, _displayMetrics);
        }
        return _lateralMarginPx;
    }

    private int getTopMarginPx(int measuredHeight) {
        if (_collection != null && _topMarginPx == -1) {
            _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, measuredHeight, _displayMetrics);
        }
        return _topMarginPx;
    }

    private int getGutterPx(int measuredWidth) {
        if (_collection != null && _gutterPx == -1) {
            _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, measuredWidth, _displayMetrics);
        }
        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public float getCellAspectRatio() {
        if (_collection != null && _cellAspectRatio == -1) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }
        return _cellAspectRatio;
    }

    public int getCellHeight() {
        // Cell height is width divided by the aspect ratio, truncated; for example 313 / 1.5 gives
        // 208.
        return (int) (this._cellWidth / this.getCellAspectRatio());
    }

    /**
     * The latch is replaced only when it has already been released, so threads still waiting keep
     * the latch they hold.
     */
    private void resetView() {
        // reset latch
        if (_readyLatch.getCount() == 0) {
            _readyLatch = new CountDownLatch(1);
        }

        // reset variables
        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        _cellAspectRatio = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = 0;
        int parentHeight = 0;
        if (_matrix != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            //width
            if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
                parentWidth = widthSize;
            } else {
                // With an UNSPECIFIED width, each column is given 100 px.
                parentWidth = _matrix.getWidth()*100;
            }

            // Dead space is two lateral margins plus one gutter between each pair of columns; for
            // example margin 20, gutter 10 and 3 columns give 40 + 20 = 60.
            int deadSpace = this.calculateDeadSpace(widthSize);
            // Fires when fewer than 1 px per column would remain; for example width 100, 3 columns
            // and dead space 98 is more than 97.
            if (deadSpace > parentWidth - _matrix.getWidth()) {
                // The dead space is so big that it render cards with width < 1px. Disable it.
                _lateralMarginPx = 0;
                _gutterPx = 0;
                deadSpace = this.calculateDeadSpace(widthSize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
                if (widthSize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }
            // Guards the division against a matrix with no columns.
            if (_matrix.getWidth() > 0) {
                // For example (1000 - 60) / 3 = 313, leaving 1000 - (939 + 60) = 1 px over as the
                // adjustment.
                _cellWidth = (parentWidth - deadSpace)/_matrix.getWidth();
            }
            int adjustment = parentWidth - (_cellWidth*_matrix.getWidth()+deadSpace);
            if (adjustment != 0) {
                // the width is not always divisible by the number of columns
                if (this.getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", adjustment);
                    adjustment = adjustment / 2;
                } else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", adjustment);
                    // Without a lateral margin the leftover pixels are trimmed from the measured
                    // width, so 1000 becomes 999 in the example above.
                    parentWidth -= adjustment;
                }
            }

            //height
            parentHeight = this.getTopMarginPx(widthSize) // does not depend on heightMeasureSpec
                + (this.getGutterPx(widthSize) * _matrix.getHeight()) + (this.getCellHeight() * _matrix.getHeight());
            // Content height is the top margin plus one gutter and one cell per row; AT_MOST caps
            // it, EXACTLY replaces it and UNSPECIFIED keeps it.
            if (heightMode == MeasureSpec.AT_MOST) {
                parentHeight = Math.min(parentHeight, heightSize);
            } else if (heightMode == MeasureSpec.EXACTLY) {
                parentHeight = heightSize;
            }

            // At this point we know what the size of the parent should be, so we apply distillation templates
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
                // Templates distilled in setAdapter release the latch now; otherwise one
                // background job is queued, and later measures wait for it.
                if (_isDistilled) {
                    this._readyLatch.countDown();
                } else if (!_isDistilling) {
                    _isDistilling = true;
                    this._executor.execute(_distillTemplatesRunnable);
                }
            }
        }

        // Reported even when no matrix is set, which gives 0x0.
        this.setMeasuredDimension(parentWidth, parentHeight);
    }

    private int calculateDeadSpace(int parentWidth) {
        // Needs _matrix to be non-null, which onMeasure checks before calling this.
        return (this.getLateralMarginPx(parentWidth) * 2) + (this.getGutterPx(parentWidth) * (_matrix.getWidth() - 1));
    }

    public Collection getCollection() {
        return _collection;
    }

    public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> sharedResources) {
        // Looks up by Card, so the lookup depends on Card's equals and hashCode.
        HtmlCardWebView webView = _cachedDynamicBanners.get(card);
        if (webView == null) {
            return null;
        } else if (!this.isUpToDate(webView, card, sharedResources)) {
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
            // Stale entries are dropped so the caller builds a fresh view and can cache it again.
            _cachedDynamicBanners.remove(card);
            return null;
        } else {
            return webView;
        }
    }

    /**
     * Returns true if a view that has been cached for this Card is up to date.
     */
    boolean isUpToDate(HtmlCardWebView cachedWebView, Card card, List<SharedResource> sharedResources) {
        // Compares the dynamic content and shared resources the cached view was built with against
        // the card's current ones.
        DynamicContentContext context = cachedWebView.getContentContext();
        List<SharedResource> cachedResources = new ArrayList<SharedResource>(context.getSharedResources().values());
        // Assumes the card's content element is DynamicContent, otherwise the cast throws.
        DynamicContent dynamicContent = (DynamicContent) card.getContentElement();
        return _sharedResourceUtils.isUpToDate(dynamicContent, sharedResources, context.getDynamicContent(), cachedResources);
    }

    public void addCachedWebview(Card card, HtmlCardWebView webView) {
        // Under low memory the whole cache is emptied and the new view is not stored.
        if (_memoryManager.isLowMemory()) {
            this.clearCache();
        } else {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", this.hashCode(), webView.hashCode());
            _cachedDynamicBanners.put(card, webView);
        }
    }

    /**
     * Clean up to prepare for garbage collection.
     */
    public void unload() {
        // Detaching the handlers means the memory manager no longer holds a reference to this
        // view.
        _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
        CardAdapter cardAdapter = (CardAdapter) this.getAdapter();
        if (cardAdapter != null) {
            cardAdapter.destroyAdapter();
        }
        this.clearCache();
    }

    /**
     * Runs on the view's thread after background distillation, ending the in-progress state and
     * releasing anyone waiting on the latch.
     */
    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            _isDistilling = false;
            _readyLatch.countDown();
        }
    };

    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Create all distilled templates
            for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
                // Runs on the background executor, using the cell size and margins that onMeasure
                // computed on the UI thread.
                CardTemplate cartTmplt = lct.getCardTemplate();
                // Fetches the entry stored in setAdapter, either an already distilled template or
                // the empty placeholder, and passes it to distill.
                DistilledCardTemplate distilledCardTemplate = _distilledTemplates.get(lct.getCardTemplate().getIndex());
                cartTmplt.distill(distilledCardTemplate, getCellWidth(), getCellHeight(), getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()), _matrix.getWidth(), _displayMetrics, _matrix,
                        _deviceUtils.getUsableScreenDimensions(_context));
            }
            _isDistilled = true;
            // Posting hands completion back to the view's thread, where _isDistilling is also
            // reset.
            post(_invalidateAndReady);
        }
    };

    private void clearCache() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", this.hashCode());
        if (!_cachedDynamicBanners.isEmpty()) {
            _cachedDynamicBanners.clear();
        }
    }

    /**
     * The same instance is passed to add and remove, so it is kept final.
     */
    private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            clearCache();
        }
    };

    // Never intercepts touch events
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means this view never takes touch events away from its card children.
        return false;
    }
}
