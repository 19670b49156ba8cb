/*
 * Tracks collection analytics (scrolls, clicks, views, opens, impressions and downloads) through
 * the injected tracker. One long-lived CollectionMetrics holds the current collection's state.
 * trackScroll, trackView, trackOpen, updateMetrics and updateSearchMetrics overwrite it,
 * getStateData exposes its map to BannerEvents, and clearCachedCollectionMetrics clears it. The
 * _ignoreNextView flag lets a caller suppress one trackView, and a new trackOpen also clears that
 * flag. Impression and download events build their own metrics and leave the cached state alone.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.CollectionMetrics;
import com.adobe.dps.viewer.analytics.metrics.NestedMetrics;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents {
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    AnalyticsTracker _tracker;

    //when set, the next trackView call is skipped
    private boolean _ignoreNextView = false;

    /**
     * Whichever method last set this object decides what clicks, views, opens and getStateData
     * report afterwards.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents(){}

    /**
     * Overwrites the cached collection state and records a SCROLL referral, but sends only the
     * collection map.
     */
    public void trackScroll(CollectionElement sourceElement) {
        _collectionMetrics.setMetrics(sourceElement);
        _referralMetrics.setMetrics(sourceElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    /**
     * The collection part of a click comes from the cached metrics as last set, not from
     * contentElement.
     */
    public void trackClick(CollectionElement contentElement, CollectionElement sourceElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(contentElement);
        _referralMetrics.setMetrics(sourceElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void ignoreNextView() {
        _ignoreNextView = true;
    }

    /**
     * A pending ignore flag swallows exactly one call and is then cleared, before the search check
     * is reached. Search collections never produce a view event.
     */
    public void trackView(CollectionElement sourceElement, CollectionContext collectionContext) {
        if (_ignoreNextView) {
            _ignoreNextView = false;
            return;
        } else if (sourceElement != null && sourceElement.getCollection() != null && sourceElement.getCollection().isSearch()) {
            return;
        }
        _collectionMetrics.setMetrics(sourceElement);

        // HOME replaces the type only when isCollectionHome holds; otherwise the type stays as
        // setMetrics left it.
        if (isCollectionHome(sourceElement, collectionContext)) {
            _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
        }

        _tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
                _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());

    }

    /**
     * For a search collection, only the current search term is copied into the cached metrics and
     * nothing is sent. For any other collection, sourceElement must be non-null.
     */
    public void trackOpen(CollectionElement sourceElement, CollectionContext collectionContext) {
        if (sourceElement != null && sourceElement.getCollection() != null && sourceElement.getCollection().isSearch()) {
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
            return;
        } else {
            Entity contentElement = sourceElement.getContentElement();
            // An open of the collection already cached, compared by name, sends nothing and also
            // leaves a pending ignore flag in place.
            if (contentElement.getName().equals(_collectionMetrics.getCollectionName())) {
                return;
            } else if (_ignoreNextView) {
                _ignoreNextView = false;
            }
            // Search data is cleared before the new collection is recorded, so later search events
            // start without a cached term.
            _searchEvents.clearSearchMetrics();
            _collectionMetrics.setMetrics(sourceElement);
            // The cast requires the content entity of a non-search element to be a Collection; any
            // other entity throws ClassCastException here.
            Collection collection = ((Collection) contentElement);
            // The open count comes from the Collection itself, so it rises only for opens that
            // pass the repeat-name check.
            _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());
            if (isCollectionHome(sourceElement, collectionContext)) {
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
            }

            _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
                    _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
        }

    }

    /**
     * Check to see if the source element is the first element in the leading chunk for the current drawer.
     *
     * @param sourceElement
     * @param collectionContext
     * @return true if the current collection is HOME, false otherwise
     */
    private boolean isCollectionHome(CollectionElement sourceElement, CollectionContext collectionContext) {
        // Example: if the drawer's leading chunk shows elements A and B, the result is true for A
        // and false for B (compared by equals). A drawer with no leading chunk counts as home,
        // while an empty chunk or a null first element gives false. collectionContext must be
        // non-null.
        Collection drawerCollection = collectionContext.getDrawerCollection();
        ISignalingPagedChunk currentChunk;
        boolean isCollectionInDrawer = false;

        currentChunk = drawerCollection.getLeadingChunk();
        if (currentChunk == null) {
            isCollectionInDrawer = true;
        } else if (currentChunk.currentViewableSize() > 0) {
            CollectionElement firstBannerElement = currentChunk.getViewableElement(0);
            if (firstBannerElement != null) {
                isCollectionInDrawer = firstBannerElement.equals(sourceElement);
            }
        }
        return isCollectionInDrawer;
    }

    public void trackImpression(CollectionElement sourceElement) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(sourceElement);

        // A separate CollectionMetrics keeps impressions from overwriting the cached state of the
        // open collection.
        CollectionMetrics collectionMetrics = new CollectionMetrics();
        collectionMetrics.setMetrics(sourceElement);

        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(),
                collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void trackDownloadStart(Collection collection) {
        // Download events describe the given collection as STATIC and never touch the cached
        // metrics.
        CollectionMetrics collectionMetrics = new CollectionMetrics();
        collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        collectionMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", collectionMetrics.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics collectionMetrics = new CollectionMetrics();
        collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        collectionMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", collectionMetrics.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * All three termination reasons share one action name and differ only in the error field.
     */
    private void trackDownloadTerminated(Collection collection, String errorMessage) {
        CollectionMetrics collectionMetrics = new CollectionMetrics();
        collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        collectionMetrics.setData("error", errorMessage);
        collectionMetrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", collectionMetrics.getMapForObject());
    }

    /**
     * The returned map reflects the most recent scroll, view, open or update call, or cleared data
     * after clearCachedCollectionMetrics.
     */
    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }

    /**
     * Replaces the cached state with the collection as STATIC without sending any event.
     */
    public void updateMetrics(Collection collection) {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm) {
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }
}
