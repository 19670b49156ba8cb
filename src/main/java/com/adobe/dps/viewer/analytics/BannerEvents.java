/*
 * Reports banner clicks and impressions to the analytics tracker. Each report is one action built
 * from a fresh BannerMetrics for the banner, plus the collection state map from CollectionEvents
 * and the injected referral metrics map. The three dependencies are field-injected after
 * construction, so the track methods rely on injection having run first.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.BannerMetrics;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    public BannerEvents() {
        BannerMetrics bannerMetrics = new BannerMetrics();
    }

    /**
     * Before its map is read, the injected referral metrics object is updated in place with the
     * source element as a CLICK gesture.
     */
    public void trackClick(CollectionElement bannerElement, CollectionElement sourceElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerElement);
        _referralMetrics.setMetrics(sourceElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(),
                _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }

    /**
     * The referral metrics are not updated here, so the impression carries whatever referral data
     * the object currently holds.
     */
    public void trackImpression(CollectionElement bannerElement) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerElement);
        _tracker.trackAction("BannerImpression", bannerMetrics.getMapForObject(),
                _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
    }
}
