package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.AdMetrics;
import com.adobe.dps.viewer.analytics.metrics.AppMetrics;
import com.adobe.dps.viewer.analytics.metrics.ArticleMetrics;
import com.adobe.dps.viewer.analytics.metrics.ContentMetrics;
import com.adobe.dps.viewer.analytics.metrics.MeteredMetrics;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.analytics.metrics.SearchMetrics;
import com.adobe.dps.viewer.analytics.metrics.ShareMetrics;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles tracking for article view, click etc.
 *
 */
@Singleton
public class ArticleEvents {
	/**
	 * All fields are injected after construction; none may be used in the constructor.
	 */
	@Inject
	AnalyticsTracker _tracker;

	@Inject
	CollectionEvents _collectionEvents;

	@Inject
	ReferralMetrics _referralMetrics;
	
	@Inject
	SearchEvents _searchEvents;

	@Inject
	SettingsService _settingsService;

	@Inject
	public ArticleEvents() {
	}

	/**
	 * To be called when a user scrolls to an article in the feed
	 * 
	 * @param collectionElement
	 *            The article element that is scrolled into view
	 */
	public void trackScroll(CollectionElement collectionElement) {
		// ReferralMetrics is shared state that later events read, so it is set before tracking.
		// Only the events that include its map carry this gesture.
		_referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
		trackArticleEvent("ArticleScroll", collectionElement, false);
	}

	/**
	 * To be called when a user clicks on an article in the feed
	 * 
	 * @param collectionElement
	 *            Element where the click happens
	 * @param referralCollectionElement
	 *            Article to be set for referral metrics
	 */
	public void trackClick(CollectionElement collectionElement, CollectionElement referralCollectionElement) {
		// Referral data comes from the second argument, which may be a different element from the
		// one clicked.
		_referralMetrics.setMetrics(referralCollectionElement, ReferralMetrics.GestureType.CLICK);
		trackArticleEvent("ArticleClick", collectionElement, false);
	}

	/**
	 * To be called when a user views an article in the feed; tracked as a state.
	 * 
	 * @param collectionElement
	 *            Article that is viewed
	 */
	public void trackView(CollectionElement collectionElement) {
		trackArticleEvent("ArticleView", collectionElement, true);
	}

	public void trackPreview(ContentElement contentElement, double dwellTime) {
		// instanceof is false for null, so this rejects both null and non-article elements.
		if (!(contentElement instanceof Article)) {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
			return;
		}

		ContentMetrics contentMetrics = new ContentMetrics();
		contentMetrics.setMetrics(contentElement);

		MeteredMetrics meteredMetrics = new MeteredMetrics();
		meteredMetrics.setDwellTime(dwellTime);

		// Maps are merged in argument order, so on duplicate keys the later maps win over the ad
		// or article map. Dwell time from meteredMetrics wins last.
		if (contentElement.isAd()) {
			AdMetrics adMetrics = new AdMetrics();
			adMetrics.setMetrics(contentElement);
			_tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
					_collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
		}
		else {
			ArticleMetrics articleMetrics = new ArticleMetrics();
			articleMetrics.setMetrics(contentElement);
			_tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
					_collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
		}
	}

	public void trackSocialShare(CollectionElement collectionElement, String shareDestination) {
		// A null element or a non-article is skipped without logging.
		ContentElement contentElement = (collectionElement != null) ? collectionElement.getContentElement() : null;
		if (contentElement instanceof Article) {
			ShareMetrics shareMetrics = new ShareMetrics();
			shareMetrics.setMetrics(shareDestination);
			
			ArticleMetrics metrics = new ArticleMetrics();
			metrics.setMetrics(contentElement);
			
			AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
			
			// Log event to analytics engine
			_tracker.trackAction("SocialShare", shareMetrics.getMapForObject(), 
					metrics.getMapForObject(), _referralMetrics.getMapForObject(), appMetrics.getMapForObject());
		}
	}

	public void trackImpression(CollectionElement collectionElement) {
		trackArticleEvent("ArticleImpression", collectionElement, false);
	}

	private void trackArticleEvent(String eventName, CollectionElement collectionElement, boolean trackState) {
		ContentMetrics contentMetrics = new ContentMetrics();
		contentMetrics.setMetrics(collectionElement);
		
		SearchMetrics searchMetrics = new SearchMetrics();
		searchMetrics.setData("term", _searchEvents.getSearchTerm());
		// Set one-based search position
		if (collectionElement != null) {
			searchMetrics.setSearchPosition(collectionElement.getIndex() + 1);
		}
		
		ContentElement contentElement = (collectionElement != null) ? collectionElement.getContentElement() : null;
		Map<String, Object> eventData = null;
		String pageName = null;
		// Currently we are tracking only Articles
		if (contentElement instanceof Article) {
			// Check whether the requested article is advertisment
			if (contentElement.isAd()) {
				AdMetrics adMetrics = new AdMetrics();

				adMetrics.setMetrics(contentElement);
				// The page name is used only when the event is tracked as a state.
				pageName = adMetrics.getPageName();
				
				// The cached element is reset and the search term is pushed into collection events
				// before getStateData is read, so the state data includes the term.
				if (collectionElement.getCollection().isSearch()) {
					// Reset search in the article events
					_searchEvents.resetCachedContentElement();
					_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
					eventData = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
							_collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
				}
				else {
					eventData = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
							_collectionEvents.getStateData(), _referralMetrics.getMapForObject());
				}
			}
			else {
				ArticleMetrics articleMetrics = new ArticleMetrics();

				articleMetrics.setMetrics(contentElement);
				pageName = articleMetrics.getPageName();
				
				if (collectionElement.getCollection().isSearch()) {
					// Reset search in the article events
					_searchEvents.resetCachedContentElement();
					
					_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
					
					eventData = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
							_collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
				}
				else {
					// Unlike ads, non-search articles send no referral or search metrics.
					eventData = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
							_collectionEvents.getStateData());
				}
			}
			
			// A state also gets dps.state and dps.event set to eventName, plus the page name.
			// Actions carry neither.
			if (trackState) {
				// Log event to analytics engine
				_tracker.trackState(eventName, pageName, eventData);
			}
			else {
				// Log event to analytics engine
				_tracker.trackAction(eventName, eventData);
			}
		} // End of if (contentElement instanceof Article) Check
		else {
			// Also reached when the collection element is null.
			DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
		}
	}
}
