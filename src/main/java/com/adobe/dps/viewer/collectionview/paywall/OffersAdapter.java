/*
 * RecyclerView adapter that lists the purchase offers for one content element. It starts with the
 * offers the entitlement service already has, and setOffers replaces the list and refreshes every
 * row. Binding fills the title, description and price texts, applies paywall chrome styling, and
 * passes the offer and purchase dependencies to the row's OfferItemView. A missing offer list
 * gives a count of zero, and an out-of-range position blanks its row.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeTextView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.entitlement.Offer;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Presents the offers for a content element.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {
    /**
     * May be null, both from the entitlement service and from setOffers; getItemCount and
     * onBindViewHolder handle null as an empty list.
     */
    private List<Offer> _offers = null;
    private final ContentElement _element;

    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;

    private PurchasingService _purchasingService;
    private ChromeCustomization _chromeCustomization;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled,
                       EntitlementService entitlementService, BackgroundExecutor executor,
                       ChromeCustomization chromeCustomization,
                       PurchasingService purchasingService) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // Only the initial offer list is taken from the entitlement service; the service itself is
        // not kept.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Replaces the list wholesale and asks RecyclerView to rebind every row.
        notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The layout's root must be an OfferItemView, because onBindViewHolder casts itemView to
        // it.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_offers_item, viewGroup, false);
        return new OffersViewHolder(v);
    }

    /**
     * Caches the three text views so binding does not repeat the findViewById lookups.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View view) {
            super(view);
            titleView = (ChromeTextView) view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) view.findViewById(R.id.offers_item_price);
        }
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        // A position past the end of the list blanks the row and logs an error instead of
        // throwing.
        if (_offers == null || position >= _offers.size()) {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        } else {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // The description is hidden when null or empty, for example an empty description gives
            // GONE.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(
                    offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            // Registers the three texts for paywall styling on every bind, including for recycled
            // rows.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView, holder.descriptionView, holder.priceView);

            OfferItemView view = (OfferItemView) holder.itemView;
            // Rebinding a recycled row points its click handler at this position's offer.
            view.init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows no rows.
        return (_offers == null ? 0 : _offers.size());
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout, so every position reports the same view type.
        return 1;
    }
}
