/*
 * Describes a collection of content: issue and search flags, navigation and download options, its
 * elements, layout and card templates, and an optional content visibility response. Every field
 * but isSearch starts as null.
 */
package com.adobe.dps.viewer.model.vo;

import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
    public Boolean isIssue;
    public Integer maxSize;
    public Boolean isSearch = false;
    public String searchKeyword = null;
    public String openTo = null;
    public Boolean allowDownload = null;
    public Boolean horizontalNavigation = null;
    public String readingPosition = null;
    public ElementsDescriptor elements = null;
    public LayoutDescriptor layout = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
    public HashMap<String, String> restrictedCollectionMap = null;
    public ContentVisibilityResponse contentVisibilityResponse = null;

    /**
     * Returns true exactly when a content visibility response has been attached; no other field is
     * consulted.
     */
    public boolean isFilterable() {
        return (contentVisibilityResponse != null);
    }
}
