/*
 * Describes the current collection under dps.col.: a CollectionElement is unwrapped and, if it
 * holds a Collection, passed on with a type, while setSearchCollectionMetrics fills a search
 * collection from its term. Each of these setters clears the map first. Subscriber data from the
 * collection's entitlement and an open count are kept beside these values.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.Entitlement;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {

    public CollectionMetrics() {
        // Do Nothing
    }
    
    public CollectionMetrics(CollectionElement collectionElement) {
        this();
        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement contentElement = null;
        
        if (collectionElement != null) {
            contentElement = collectionElement.getContentElement();
        }
        
        if (contentElement instanceof Collection) {
            // The type is HOME when the element has no parent collection and STATIC otherwise;
            // DYNAMIC and MENU are not chosen anywhere in this class.
            CollectionType type = CollectionType.STATIC;
            if (collectionElement.getCollection() == null) {
                type = CollectionType.HOME;
            }
            setMetrics((Collection)contentElement, type);
        }
        else {
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }
        
    public void setMetrics(Collection collection, CollectionType type) {
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        setData("type", type);
        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null) {
            if (entitlement.getSubscriberId() != null) {
                // Subscriber keys are written directly, without the dps.col. prefix and bypassing
                // setData, so a blank id is still stored.
                _metrics.put("dps.subscriber.id",  entitlement.getSubscriberId());
            }
            if (entitlement.getSubscriberType() != null) {
                _metrics.put("dps.subscriber.type",  entitlement.getSubscriberType());
            }
        }
        
        if (collection.getLayout() != null) {
            setData("layoutName", collection.getLayout().getName());
        } else {
            setData("layoutName", null);
        }
    }

    public void setSearchCollectionMetrics(String searchTerm) {
        clearMetrics();
        // With searchTerm news, both name and title become Search Collection for news.
        setData("name", "Search Collection for "+searchTerm);
        setData("title", "Search Collection for "+searchTerm);
        setData("type", CollectionType.SEARCH);
    }
    
    public void clearMetrics() {
        super.clearMetrics();
    }
    
    public String getCollectionName() {
        try {
            // Reads the prefixed key directly; when no name is stored, get returns null and
            // toString throws, which the catch turns into a null result.
            return _metrics.get("dps.col.name").toString();
        } catch (NullPointerException e) {
            return null;
        }
    }
    
    public void setCollectionOpenCount(int count) {
        final String key = "dps.col.count";
        // A negative count removes dps.col.count; zero and above are stored as an Integer.
        if (count < 0) _metrics.remove(key);
        else _metrics.put(key, count);
    }
    
    @Override
    public String getPrefix() {
        return "dps.col.";
    }
    
    public enum CollectionType {
        STATIC ("static"), DYNAMIC ("dynamic"), MENU ("menu"), HOME ("home"), SEARCH ("search");
        
        private final String _value;
        
        CollectionType(String value) { _value = value; }
        
        /**
         * Gives the lowercase word, for example HOME gives home; setData stores the enum itself,
         * not this string.
         */
        @Override
        public String toString() { return _value; }
    }
}
