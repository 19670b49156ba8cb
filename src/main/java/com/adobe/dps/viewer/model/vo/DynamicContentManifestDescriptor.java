/*
 * Holds what a manifest declares: format and target viewer versions, the index type and the index
 * and overlays hrefs, a modification date, resources keyed by string, and an array of shared
 * resources.
 */
package com.adobe.dps.viewer.model.vo;

import com.adobe.dps.viewer.utils.Version;

import java.util.Date;
import java.util.HashMap;

/**
 * A descriptor that describes the contents of a dynamic content manifest.
 */
public class DynamicContentManifestDescriptor extends EntityDescriptor {

    public Version formatVersion = null;
    public String indexType = null;
    public String indexHRef = null;
    public String overlaysHRef = null;
    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public Version targetViewerVersion;
    public Date dateModified;
    public Resource[] sharedResources;

    /**
     * Calls equals on the literal, so a null index type yields false instead of throwing.
     */
    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }

}
