/*
 * Tracks search executions and result views. A SearchMetrics holds the current term, plus two
 * caches: the last reported term and the last result element viewed. setSearchTerm stores a term,
 * and trackSearchExecution sends it along with the previous term as a refinement.
 * trackSearchViewResults reports each result element once. CollectionEvents reads getSearchTerm
 * and calls clearSearchMetrics, which drops the term cache but not the element cache; only
 * resetCachedContentElement clears the element cache.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.CollectionMetrics;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.analytics.metrics.SearchMetrics;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents {
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    AnalyticsTracker _tracker;

    private String _cachedSearchTerm = null;
    private CollectionElement _cachedContentElement = null;

    private SearchMetrics _searchMetrics = new SearchMetrics();
    @Inject
    public SearchEvents(){}

    public void trackSearchExecution(CollectionElement sourceElement) {
        // Position and count are reset first, so result data from an earlier search is not sent
        // with this execution.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics(sourceElement);
        //the cached term is the previously executed search; it is reported as the term being refined
        if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
            // Example: after searches for "a" and then "ab", the second execution sends refining
            // "a" and caches "ab". The first execution after a clear has no cached term and sends
            // no refinement.
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
        _tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject());
    }

    public void trackSearchViewResults(CollectionElement collectionElement, int metadataQueryCount) {
        // Non-search collections are ignored, leaving both caches unchanged.
        if (collectionElement.getCollection().isSearch()) {
            // This is an identity check, so the same element object reports only once, while an
            // equal but distinct element reports again.
            if (_cachedContentElement == collectionElement) {
                return;
            }

            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                //a changed search term is recorded as a refinement of the cached one
                _searchMetrics.setData("refining", _cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }
            // The element is cached before sending, so repeat calls for it are dropped until
            // resetCachedContentElement runs.
            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount(metadataQueryCount);
            _searchMetrics.resetSearchPosition();
            _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
        }
    }

    /**
     * explicitly send a search view with nil search results
     */
    public void trackEmptySearchViewResults() {
        _searchMetrics.resetSearchPosition();
        // Unlike trackSearchViewResults, this sends regardless of the element cache and leaves the
        // cached term alone.
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String searchTerm) {
        // Null or empty terms are ignored, so the previous term stays in place.
        if (!Strings.isNullOrEmpty(searchTerm)) {
            _searchMetrics.setSearchTerm(searchTerm);
        }
    }

    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();

    }

    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    public void clearSearchMetrics() {
        _searchMetrics.clearMetrics();
        // With the cached term cleared, the next execution sends no refinement.
        _cachedSearchTerm = null;
    }
}
