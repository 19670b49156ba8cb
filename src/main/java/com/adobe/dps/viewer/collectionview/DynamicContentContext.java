/*
 * Holds one collection element's dynamic content together with its shared resources, indexed by
 * entity id. It decides once, at construction, whether web view caching is allowed.
 */
package com.adobe.dps.viewer.collectionview;

import android.os.Build;

import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides all context information and services for a single
 * Collection Element's DynamicContent.  This object holds information
 * about the instance of an Article as it will be used in a collection.
 */
public class DynamicContentContext 
{
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final Map<String, SharedResource> _sharedResources;
    private final boolean _enableWebViewCaching;

    
    public DynamicContentContext(CollectionElement collectionElement, 
        DynamicContent dynamicContent, List<SharedResource> sharedResources)
    {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;

        // A later resource with a duplicate entity id overwrites the earlier one; a null list
        // throws NullPointerException in the loop.
        Map<String, SharedResource> map = new HashMap<String, SharedResource>();
        for (SharedResource sharedResource : sharedResources)
        {
            map.put(sharedResource.getEntityId(), sharedResource);
        }
        _sharedResources = map;

        // Caching is on when there are no shared resources or the device runs API level 21 or
        // newer. For example, two shared resources on API 19 give false, while the same two on API
        // 21 give true.
        _enableWebViewCaching = _sharedResources == null || _sharedResources.isEmpty() 
            || Build.VERSION.SDK_INT >= 21;
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }
    
    public DynamicContent getDynamicContent()
    {
        return _dynamicContent;
    }

    public Map<String,SharedResource> getSharedResources()
    {
        // Returns the internal map itself, so a caller's changes show up in this context.
        return _sharedResources;
    }

    public boolean isWebViewCachingEnabled()
    {
        return _enableWebViewCaching;
    }
}
