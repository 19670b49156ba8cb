/*
 * Records banner attributes under dps.ban.: the CollectionElement entry unwraps the content
 * element and sends it to the Banner or DynamicBanner overload, each of which clears the map,
 * stores name and title through the private overload, then adds its own flags.
 */
package com.adobe.dps.viewer.analytics.metrics;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {
        
        ContentElement contentElement = null;
        
        // A null collectionElement leaves contentElement null, which matches neither instanceof
        // test and so only logs without clearing earlier values.
        if (collectionElement != null) {
            contentElement = collectionElement.getContentElement();
        }
        
        if (contentElement instanceof Banner) {
            setMetrics((Banner) contentElement);
            
        } else if (contentElement instanceof DynamicBanner) {
            setMetrics((DynamicBanner) contentElement);
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }
    
    public void setMetrics(Banner banner) {
        clearMetrics();
        
        if (banner != null) {
            // The cast selects the private ContentElement overload; without it the call would
            // resolve to this same Banner method again.
            setMetrics((ContentElement)banner);
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());  
            // Flags are stored as the strings "false" and "true", not as booleans; a plain banner
            // reports no video, HTML or autoplay.
            setData("isVideo", "false");
            setData("isHTML", "false");
            setData("autoplay", "false");
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }
    
    public void setMetrics(DynamicBanner dynamicBanner) {
        clearMetrics();
        
        if (dynamicBanner != null) {
            setMetrics((ContentElement)dynamicBanner);
            // A dynamic banner sets only isHTML and isVideo; tapAction, webLinkUrl and autoplay
            // are absent because the map was just cleared.
            setData("isHTML", "true");
            setData("isVideo", "false");
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }
    
    private void setMetrics(ContentElement contentElement) {
        setData("name", contentElement.getName());
        setData("title", contentElement.getTitle());
    }
    
    @Override
    public String getPrefix() {
        return "dps.ban.";
    }

}
