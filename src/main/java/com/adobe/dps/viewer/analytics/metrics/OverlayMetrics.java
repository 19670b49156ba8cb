/*
 * Describes an overlay under dps.rich.: one constructor records only the engagement kind, and the
 * other fills id, type and, for video, the source URL. ENGAGEMENT_AUTO_PLAY and
 * ENGAGEMENT_USER_INITIATED are shared, ready-made instances that hold only the engagement value.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.articlemodel.parser.OverlayType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {
    
    /**
     * These static instances are shared by all callers, so any setData or setMetrics on them
     * changes what every later reader sees.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);
    
    public OverlayMetrics(EngagementType engagement) {
        setData("engagement", engagement);
    }
    
    public OverlayMetrics(Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {
        // Clearing first means an unrecognized overlay keeps only its id, and a null overlay
        // leaves the map empty.
        clearMetrics();
        
        if (overlay != null) {
            setData("id", overlay.id);
            
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                String videoUrl = ((VideoOverlay)overlay).source;
                // A null or blank source leaves no dps.rich.url entry.
                setData("url", videoUrl);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            }
            else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }
    
    @Override
    public String getPrefix() {
        return "dps.rich.";
    }
    
    public enum EngagementType {
        USER_INITIATED ("userInitiated"),
        AUTO_PLAY ("autoPlay");

        private final String _value;
        
        private EngagementType(String value) {
            _value = value;
        }
        
        @Override
        public String toString() {
            // Returns the camel-case word, for example AUTO_PLAY gives autoPlay.
            return _value;
        }
    }

}
