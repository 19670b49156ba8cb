/*
 * Refreshes a Collection through the base refresh flow. After the response is parsed, it passes
 * the collection descriptor and the stored collection to CollectionDependencyHelper, so dependent
 * entities are updated before the base class applies the descriptor. The helper is field-injected
 * and stays null until the members injector has run.
 */
package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

/**
 * This class defines an {@link EntityRefreshOperation} for a {@link Collection}.
 * 
 */
public class CollectionRefreshOperation extends EntityRefreshOperation
{
    private final Collection _collection;

    @Inject
    CollectionDependencyHelper _helper;
    
    /**
     * Refresh operation for collection
     * 
     * @param collection
     */
    public CollectionRefreshOperation(Collection collection)
    {
        super(collection);
        _collection = collection;
    }
    
    /**
     * Performs dependent entity refreshes
     * 
     * @param entityDescriptor
     * @throws Throwable
     */
    @Override
    protected void processDependencies(EntityDescriptor entityDescriptor) throws Throwable
    {
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor)entityDescriptor;
        ContentVisibilityResponse contentVisibilityResponse = collectionDescriptor.contentVisibilityResponse;

        // The last argument is true when the descriptor has no content visibility response or that
        // response has no visibility map. The third argument is always false here.
        _helper.updateDependencies(collectionDescriptor, _collection, false, 
                contentVisibilityResponse == null || contentVisibilityResponse.contentVisibilityMap == null);
    }
}
