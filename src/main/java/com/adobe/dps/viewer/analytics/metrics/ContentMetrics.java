/*
 * Stores descriptive fields of an article (department, access state, hidden flag, short title,
 * importance and keywords) under dps.cont.; both setMetrics overloads reach one initializer, and
 * the CollectionElement overload first unwraps its content element.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {
    
    public ContentMetrics() {
        // Do Nothing
    }

    // METRICS SETTERS ///////////////////////////////////////////////////////////////

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement article = null;
        // A null collectionElement passes null on, which fails the Article test and only logs.
        if (collectionElement != null) {
            article = collectionElement.getContentElement();
        }
        initializeWithContentElement(article);
    }
    
    public void setMetrics(ContentElement article) {
        initializeWithContentElement(article);
    }
    
    // INITIALIZATION ////////////////////////////////////////////////////////////////
    
    private void initializeWithContentElement(ContentElement contentElement) {
        // Only an Article clears and refills the map; any other element leaves the previous
        // article's values in place.
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            clearMetrics();
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // Whatever hideFromBrowsePage returns is stored as is, unless it is null or a blank
            // string.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
            setData("keywords", article.getKeywords());
        } 
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }
    
    // ANALYTICS METRICS OVERRIDES ///////////////////////////////////////////////////
    
    @Override
    public String getPrefix() {
        return "dps.cont.";
    }

}
