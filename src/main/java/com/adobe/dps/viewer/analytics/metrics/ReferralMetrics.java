/*
 * Records where the user came from when opening an item, under dps.ref.: setMetrics stores type,
 * name, title and the gesture used, while a search collection takes its name from the term cached
 * by setSerchTerm. The @Singleton annotation lets an injector hand out one shared instance, so the
 * cached term and the values persist between calls.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import javax.inject.Singleton;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics {
    
    /**
     * Kept outside the metrics map, so clearMetrics does not reset it; it holds the last term
     * passed to setSerchTerm.
     */
    private String _cachedSearchTerm = null;
    
    public ReferralMetrics() {
        // Do Nothing
    }

    // METRICS SETTERS ///////////////////////////////////////////////////////////////
    
    public void setMetrics(CollectionElement collectionElement, GestureType gestureType) {
        clearMetrics();
        if (collectionElement != null) {
            ContentElement contentElement = collectionElement.getContentElement();
            
            if (contentElement instanceof Collection) {
                
                Collection collection = collectionElement.getCollection();
                // Search is judged by the parent collection from getCollection, not by the content
                // element; such a referral stores no type and returns early.
                if ( collection != null && collection.isSearch()) {
                    String name = "Search Collection for "+_cachedSearchTerm;
                    setData("name", name);
                    setData("title", name);
                    setData("gesture", gestureType);
                    return;
                }
                setData("type", EntityType.COLLECTION);
            }
            else if (contentElement instanceof Article){
                setData("type", EntityType.ARTICLE);
            }
            
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gestureType);
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }
    
    public void setSerchTerm(String searchTerm) {
        _cachedSearchTerm = searchTerm;
    }
    
    @Override
    protected void clearMetrics() {
        // Removes only the four keys this class writes, one by one through setData with null,
        // instead of clearing the whole map as the base class does.
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }
    
    // METRICS GETTERS ///////////////////////////////////////////////////////////////
    
    @Override
    public String getPrefix() {
        return "dps.ref.";
    }

    public enum EntityType {
        COLLECTION ("collection"), ARTICLE ("article");
        
        private final String _value;
        
        private EntityType(String value) {
            _value = value;
        }
        
        @Override
        public String toString() {
            return _value;
        }
    }
    
    public enum GestureType {
        CLICK ("click"), 
        SWIPE ("swipe"), 
        UP ("up"),
        BACK ("back"),
        NAVTO ("navto"),
        SCROLL ("scroll"),
        SEARCH ("search");
        
        private final String _value;
        
        private GestureType(String value) {
            _value = value;
        }
        
        @Override
        public String toString() {
            return _value;
        }
    }
    
}
