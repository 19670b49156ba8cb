/*
 * Holds an article's name, title and author under dps.article.; the Article constructor fills them
 * at once, while the no-argument constructor leaves the map empty until setMetrics is called.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {
    
    public ArticleMetrics() {
        // Do Nothing
    }
    
    public ArticleMetrics(Article article) {
        this();
        setMetrics(article);
    }


    // METRICS SETTERS ///////////////////////////////////////////////////////////////

    public void setMetrics(ContentElement article) {
        initializeWithContentElement(article);
    }
    
    // INITIALIZATION ////////////////////////////////////////////////////////////////
    
    private void initializeWithContentElement(ContentElement contentElement) {
        // A null or non-Article element only logs and keeps the previous values, because
        // clearMetrics runs only inside this branch.
        if (contentElement instanceof Article) {
            clearMetrics();
            Article article = (Article) contentElement;
            setData("name", article.getName());
            setData("title", article.getTitle());
            // Each setData call drops a key whose value is null or blank, so an article without an
            // author has no dps.article.author entry.
            setData("author", article.getAuthor());
        } 
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }
    
    // ANALYTICS METRICS OVERRIDES ///////////////////////////////////////////////////

    @Override
    public String getPrefix() {
        return "dps.article.";
    }

}
