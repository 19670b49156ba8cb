/*
 * Refreshes only the content visibility of a filtered collection, without fetching a new
 * descriptor from the server. doWork builds a minimal CollectionDescriptor from the current
 * collection's id and self link and marks it as not sideloaded. It fills the descriptor's
 * visibility from the injected EntitlementService, using the collection's restricted-content
 * metadata. The descriptor is turned into a new FilteredCollection, which is persisted and becomes
 * the reference's latest. The visibility expiry advances only when a response arrives.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
    private UnversionedReference<FilteredCollection> _collection;
    
    @Inject
    EntitlementService _entitlementService;
    
    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }
    
    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        FilteredCollection filteredCollection = _collection.getCurrent();
        // Only the id, self link, sideload flag and visibility are filled in. All other descriptor
        // fields keep their defaults when the factory builds from it.
        CollectionDescriptor eds = new CollectionDescriptor();
        eds.entityId = filteredCollection.getEntityId();
        eds.selfHref = filteredCollection.getEdsCollection().getSelfHref();
        eds.isSideloaded = false;
        // The metadata map is read from the reference's current collection at this moment.
        eds.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
        ContentVisibilityResponse contentVisibilityResponse = eds.contentVisibilityResponse;
        // With a null response the expiry timestamp is left unchanged; otherwise it becomes
        // timestamp plus duration.
        if (contentVisibilityResponse != null) {
            // Update the visibility expire timestamp
            _collection.setVisibilityExpireTimestamp(contentVisibilityResponse.timestamp + contentVisibilityResponse.duration);
        }
        
        // Update the collection itself
        FilteredCollection updatedFilteredCollection = _entityFactory.getOrCreateFilteredCollection(eds);
        updatedFilteredCollection.persist();
        // The new collection is persisted before it is linked as latest, and the reference is
        // persisted last.
        _collection.setLatest(updatedFilteredCollection);
        _collection.persist();
    }
}
