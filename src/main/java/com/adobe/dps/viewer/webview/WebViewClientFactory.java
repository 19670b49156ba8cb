package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the web view clients of the in-app browser, shared as a single instance through injection.
 */
@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {

    }

    /**
     * A new client is returned on every call. The map holds the source's shared resources keyed by
     * entity id; every entry is a SharedResource.
     */
    @SuppressWarnings("unchecked")
    public InAppBrowserClient createInAppBrowserClient(DynamicContent source, Map<String, Entity> sharedResources) {
        return new InAppBrowserClient(source, (Map<String, SharedResource>) (Map<String, ?>) sharedResources);
    }
}
