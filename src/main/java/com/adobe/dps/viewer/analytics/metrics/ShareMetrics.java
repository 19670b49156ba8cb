/*
 * Records the share channel under dps.share.; each setMetrics call clears the map, so a null or
 * empty service name leaves no channel at all.
 */
package com.adobe.dps.viewer.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics {

    public ShareMetrics() {
        // Do Nothing
    }
    
    // METRICS SETTERS ///////////////////////////////////////////////////////////////

    public void setMetrics(String serviceName) {
        clearMetrics();
        if(serviceName != null && serviceName.isEmpty() == false){
            setData("channel", serviceName);
        }  
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }

}
