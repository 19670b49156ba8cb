/*
 * Collects ad article attributes under the dps.ad. prefix. setMetrics hands any ContentElement to
 * initializeWithContentElement, which fills data only for an Article; for anything else it only
 * logs and leaves earlier values in place.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {
    
    public AdMetrics() {
        // Do Nothing
    }

    // METRICS SETTERS ///////////////////////////////////////////////////////////////

    public void setMetrics(ContentElement article) {
        initializeWithContentElement(article);
    }
    
    // INITIALIZATION ////////////////////////////////////////////////////////////////
    
    private void initializeWithContentElement(ContentElement contentElement) {
        
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            // Clearing first drops values left from a previous ad. Because setData skips null or
            // blank attributes, an ad with no advertiser has no dps.ad.advertiser key at all.
            clearMetrics();
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("type", article.getType());
            setData("advertiser", article.getAdvertiser() );
            setData("category", article.getCategory());
        } 
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }
    
    // ANALYTICS METRICS OVERRIDES ///////////////////////////////////////////////////
    
    @Override
    public String getPrefix() {
        return "dps.ad.";
    }
    
}
