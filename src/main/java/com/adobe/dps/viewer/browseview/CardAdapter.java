/*
 * Feeds a RecyclerView from a CardMatrix, showing one view per card plus a trailing spinner-wheel
 * item. Each view type encodes the card's template index, with dynamic banner cards mapped to
 * negative values, and view creation looks that index up in the distilled-template array. When the
 * matrix signals added cards, the insertions are announced on the UI thread and the cached count
 * moves forward, so the item count the list sees changes only together with those notifications.
 * destroyAdapter detaches the card from every view holder still alive.
 */
package com.adobe.dps.viewer.browseview;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.browseview.view.BrowseView;
import com.adobe.dps.viewer.browseview.view.CardView;
import com.adobe.dps.viewer.browseview.view.HtmlCardView;
import com.adobe.dps.viewer.browseview.view.ImageCardView;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.CardMatrix;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * View type of the extra item after the last card; values of -2 and below are taken by html
     * banner cards, and values of 0 and up by image cards.
     */
    private static final int ITEM_SPINNER_WHEEL = -1;

    private final CardMatrix _cardMatrix;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final ViewFactory _viewFactory;
    private final ThreadUtils _threadUtils;
    /**
     * Card count already announced to the RecyclerView; it lags behind the matrix until the insert
     * handler has run on the UI thread.
     */
    private int _count = 0;
    /**
     * Keyed by template index; it must be set before any card view is created, because
     * onCreateViewHolder reads it without a null check.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private boolean _isDestroyed = false;

    /**
     * All view holders created by this adapter. This allows an access point to clean up
     */
    private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    
    public CardAdapter(final CardMatrix cardMatrix, final CollectionContext collectionContext,
                       final CollectionElement collectionElement, final Collection collection,
                       final ThreadUtils threadUtils, final ViewFactory viewFactory) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        // The count is read before the handler is subscribed, so the first insert notification
        // starts from this value.
        _count = _cardMatrix.getCount();
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }
    
    /**
     * Marks the adapter dead and clears the card of each holder still reachable; holders that were
     * garbage collected have already dropped out of the weak set. Later create or bind calls only
     * log an error and carry on.
     */
    public void destroyAdapter() {
        _isDestroyed = true;
        Iterator<ViewHolder> iterator = _viewHolders.iterator();
        while (iterator.hasNext()) {
            final ViewHolder strongViewHolder = iterator.next();
            if (strongViewHolder != null && strongViewHolder.itemView instanceof CardView) {
                ((CardView)strongViewHolder.itemView).setCard(null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }
        // The three branches cover every int, so a holder is always created and added to the set.
        if (viewType >= 0) {
            final ImageCardView cardView = _viewFactory.createImageCardView(parent);
            final DistilledCardTemplate distilledCardTemplate = _distilledTemplates.get(viewType);
            if (distilledCardTemplate != null) {
                cardView.setDistilledTemplate(distilledCardTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType,
                        _collection.getName());
            }
            viewHolder = new ViewHolder(cardView);
        } else if (viewType == ITEM_SPINNER_WHEEL) {
            final View swcv = _viewFactory.createSpinningWheelCardView(parent);
            viewHolder = new ViewHolder(swcv);
        } else if(viewType <= -2) {
            final HtmlCardView htmlCardView = _viewFactory.createHtmlCardView((BrowseView) parent);
            // Reverses the banner encoding from getItemViewType: type -2 gives template index 0,
            // type -5 gives index 3.
            final DistilledCardTemplate distilledCardTemplate = _distilledTemplates.get(-viewType - 2);
            if (distilledCardTemplate != null) {
                htmlCardView.setDistilledTemplate(distilledCardTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            viewHolder = new ViewHolder(htmlCardView);
        }
        _viewHolders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }
        // The spinner item sits at position getCount and has no card, so it is skipped; views that
        // are not a CardView are left unbound.
        if (position < _cardMatrix.getCount()) {
            Card card = _cardMatrix.get(position);
            if (holder.itemView instanceof CardView) {
                final CardView cardView = (CardView) holder.itemView;
                cardView.setParentCollectionElement(_collectionElement);
                cardView.setCollectionContext(_collectionContext);
                cardView.setCard(card);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the spinner wheel after the last card.
        return _count + 1;
    }
    
    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public int getItemViewType(int position) {
        if (_cardMatrix != null) {
            //position is 1 after the size of matrix, to know display the SpinningWheelCardView
            if (position == _count) {
                return ITEM_SPINNER_WHEEL;
            } else if (_cardMatrix.get(position).getContentElement() instanceof DynamicBanner) {
                // Banner types are shifted below -1 so they never clash with image types or the
                // spinner: template index 0 becomes -2 and index 3 becomes -5.
                return -_cardMatrix.get(position).getTemplate().getIndex() - 2;
            } else {
                return _cardMatrix.get(position).getTemplate().getIndex();
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Receives the last index of the newly added cards; the work is posted to the UI thread
     * because the adapter notifications must run there.
     */
    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer finalLastIndex) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Announces each new position from the old count through the last index
                    // inclusive, so count 10 and last index 14 notify positions 10 to 14; the
                    // count is then resynced from the matrix, which moves the spinner to the end.
                    for (int i = _count; i <= finalLastIndex; i++) {
                        notifyItemInserted(i);
                    }
                    _count = _cardMatrix.getCount();
                }
            });
        }
    };
}
