/*
 * Reports start, stop and URL-click actions for one overlay within an article. Each report
 * attaches overlay, article and collection metrics that are built once in the constructor.
 * Instances are created with new rather than by Dagger, so the constructor injects the tracker
 * field itself through the application graph. trackView does nothing here, and the protected
 * fields let subclasses report with the same data.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.metrics.ArticleMetrics;
import com.adobe.dps.viewer.analytics.metrics.CollectionMetrics;
import com.adobe.dps.viewer.analytics.metrics.OverlayMetrics;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker {

    @Inject
    AnalyticsTracker _tracker;

    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;
    protected Overlay _overlay;
    protected Article _article;

    public OverlayTracker(Overlay model, Article Article, CollectionElement element) {
        // Injection runs first, so _tracker is set before any track method can be called. The
        // metrics reflect the arguments as given at construction and are never rebuilt.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlay = model;
        _article = Article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(element);
    }

    public void trackView() {
    }


    public void trackStart(boolean autoplay) {
        // Autoplay selects the shared auto-play engagement map, and otherwise the user-initiated
        // one. Both branches send the other maps in the same order.
        if(autoplay) {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
    }

    /**
     * URL clicks go through the tracker's dedicated URL-click call rather than trackAction, with
     * the same three metric maps.
     */
    public void trackUrlClick(String destinationUrl, AnalyticsTracker.UrlDestination destinationType) {
        _tracker.trackURLClick(destinationUrl, destinationType,
                _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

}
