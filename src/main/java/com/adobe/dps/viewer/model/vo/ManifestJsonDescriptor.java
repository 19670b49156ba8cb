/*
 * Collects a manifest's resources by key, its shared resources as a list, and a map from each
 * shared resource to its join record. All three containers are final and start empty.
 */
package com.adobe.dps.viewer.model.vo;

import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptor that holds the resources and shared resources of a manifest.
 *
 */
public class ManifestJsonDescriptor extends EntityDescriptor {

    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public final List<Resource> sharedResources = new ArrayList<Resource>();
    /**
     * Resource does not override equals or hashCode, so this map matches only the same Resource
     * instance, not one with equal fields.
     */
    public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();

}
