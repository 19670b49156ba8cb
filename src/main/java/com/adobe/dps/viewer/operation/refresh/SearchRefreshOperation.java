package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.exceptions.ModelObjectException;

/**
 * This class defines an {@link EntityRefreshOperation} for a search {@link Collection}.
 * 
 *
 */

//currently used for Search Collection
public class SearchRefreshOperation extends CollectionRefreshOperation
{
    /**
     * The parent's field is private, so this class keeps its own reference for the keyword and
     * href.
     */
    private final Collection _collection;
    
    /**
     * Not injected. The caller supplies both event trackers through the constructor.
     */
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    /**
     * Search Refresh Operation
     * 
     * @param collection
     * @param searchEvents
     * @param collectionEvents
     */
    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents)
    {
        super(collection);
        _collection = collection;

        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;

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
        // The parent's dependency update runs before the result count is checked. It therefore
        // happens even when the search then fails for having zero results.
        super.processDependencies(entityDescriptor);
        
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor)entityDescriptor;
        
        if (collectionDescriptor.elements.totalNumberOfItems.intValue() > 0)
        {
            // Marks the descriptor as a search and gives it this collection's keyword and href,
            // overwriting whatever the response carried. The parent then updates the collection in
            // place under that identity.
            collectionDescriptor.isSearch = true;
            collectionDescriptor.searchKeyword = _collection.getSearchKeyword();
            collectionDescriptor.selfHref = _collection.getSelfHref();
        }
        else
        {
            // A search without results is not treated as completed
            _searchEvents.trackEmptySearchViewResults();

            // Clear the cached collection metrics when empty results are returned
            _collectionEvents.clearCachedCollectionMetrics();
            
            // Throw exception for no results
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
        }
    }
}
