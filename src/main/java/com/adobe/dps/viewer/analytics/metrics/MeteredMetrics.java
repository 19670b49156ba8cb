/*
 * Metrics for metered content: construction records dps.metered.consumed as 1, and setDwellTime
 * adds dps.metered.dwellTime in seconds.
 */
package com.adobe.dps.viewer.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {

    public MeteredMetrics() {
        super();
        setData("consumed", 1);
    }
    
    public void setDwellTime(double seconds) {
        setData("dwellTime", seconds);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
