/*
 * Base for metric groups that keep their values in one concurrent map, each key built from the
 * subclass's getPrefix() plus a short name, for example dps.ad. and name giving dps.ad.name.
 */
package com.adobe.dps.viewer.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {

    protected Map<String, Object> _metrics = new ConcurrentHashMap<String, Object>();
    
    public Object getData(String key) {
        return _metrics.get(getPrefix() + key);
    }
    
    public void setData(String key, Object value) {
        // A null or whitespace-only string removes the key instead, so old values never linger;
        // ConcurrentHashMap would also reject a null value.
        if (value != null && ( !(value instanceof String) || !((String)value).trim().isEmpty() )) {
            _metrics.put(getPrefix() + key, value);
        } else {
            _metrics.remove(getPrefix() + key);
        }
    }
    
    protected void clearMetrics() {
        _metrics.clear();
    }
    
    public Map<String, Object> getMapForObject() {
        return _metrics;
    }
    
    public String getPageName() {
        Object name = getData("name");
        return name instanceof String ? (String)name : null;
    }
    
    public abstract String getPrefix();
}
