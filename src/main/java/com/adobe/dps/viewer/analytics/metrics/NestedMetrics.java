/*
 * Stores the name and title of a nested collection under dps.nest.; here the map is cleared before
 * the type check, so a null or non-Collection element leaves it empty.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {
    
    public NestedMetrics() {
        // Do Nothing
    }

    // METRICS SETTERS ///////////////////////////////////////////////////////////////

    public void setMetrics(CollectionElement collectionElement) {
        clearMetrics();
        
        ContentElement collection = null;
        if (collectionElement != null) {
            collection = collectionElement.getContentElement();
        }
        
        // The content element, not the parent returned by getCollection, supplies the name and
        // title.
        if (collection instanceof Collection) {
            Collection menu = (Collection)collection;
            setData("name", menu.getName());
            setData("title", menu.getTitle());
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.nest.";
    }

}
