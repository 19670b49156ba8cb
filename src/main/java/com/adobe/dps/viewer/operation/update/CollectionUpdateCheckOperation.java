/*
 * Refreshes a filtered collection from its latest server descriptor. doWork returns early for
 * search collections; otherwise it fetches the descriptor through getLatestVersion and either
 * reuses cached content visibility or fetches it again. It then stores the edge-auth token on the
 * current collection entity, updates dependencies when needed, and persists a new
 * FilteredCollection as the reference's latest. processDependencies delegates to the injected
 * CollectionDependencyHelper, so injection must happen before doWork runs. The reference's
 * visibility expiry timestamp is shared state that this operation both reads and advances.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.FilteredCollectionData;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
    private UnversionedReference<FilteredCollection> _collection;
    /**
     * Passed straight through to the dependency helper when dependencies are updated.
     */
    private boolean _isTopLevelCollection;
    /**
     * When true, visibility is always fetched again, even if the cached data would otherwise be
     * reused.
     */
    private boolean _forceVisibilityCheck;

    @Inject
    CollectionDependencyHelper _helper;
    
    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, 
                                          boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }
    
    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
    
    @Override
    protected void processDependencies(EntityDescriptor descriptor) throws Throwable {
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;
        // The last argument is true when the descriptor carries no visibility map. For example,
        // taking the reuse path with no filtered data on the latest version leaves
        // contentVisibilityResponse unset, so true is passed.
        _helper.updateDependencies(collectionDescriptor, _collection.getCurrent(), _isTopLevelCollection, 
                collectionDescriptor.contentVisibilityResponse == null || collectionDescriptor.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // This is only accurate at the time of the operation.
        FilteredCollection collection = _collection.getCurrent(); 
        // Search collections are left untouched: nothing is fetched, logged or persisted for them.
        if (collection.isSearch()) {
            return;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(collection));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(collection));
        // The cast relies on getLatestVersion returning a CollectionDescriptor for a collection
        // reference.
        CollectionDescriptor eds = (CollectionDescriptor) getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(collection));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(collection));
        // A missing descriptor fails the operation here, before any of its fields are read.
        if (eds == null) {
            throw new Throwable("Get latest version did not produce a new descriptor.");
        }
        // No need to fetch visibility if EDS has not changed and current response hasn't expired.
        // In that case we re-use the visibility data from the last fetch.
        if (!_forceVisibilityCheck &&
                _collection.getLatest().getEdsCollection().isSame(eds) && 
                _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() &&
                !(_collection.shouldForceAutoUpdate() || _collection.shouldTryAutoUpdate())) {
            
            // Pull visibility from latest version rather than current version in case the latest version has already updated and has the latest visibility.
            FilteredCollectionData latestFilteredCollectionData = _collection.getLatest().getFilteredCollectionData();
            // If the latest version has no filtered data, the descriptor's visibility is left as
            // getLatestVersion produced it.
            if (latestFilteredCollectionData != null) {
                eds.contentVisibilityResponse = new ContentVisibilityResponse();
                eds.contentVisibilityResponse.contentVisibilityMap = latestFilteredCollectionData.getVisibilityMap();
                eds.contentVisibilityResponse.hash = latestFilteredCollectionData.getVisibilityHash();  
            }
        } else {
            // The cached visibility is skipped if any reuse condition fails. Those conditions are:
            // the check is not forced, the descriptor matches the stored one, the expiry is still
            // in the future, and no auto-update flag is set.
            eds.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(eds);
            ContentVisibilityResponse contentVisibilityResponse = eds.contentVisibilityResponse;
            // The expiry is timestamp plus duration, compared later against
            // System.currentTimeMillis. For example, timestamp 10,000 and duration 3,600,000 give
            // 3,610,000. With a null response the old expiry stays in place.
            if (contentVisibilityResponse != null) {
                // Update the visibility expire timestamp
                _collection.setVisibilityExpireTimestamp(contentVisibilityResponse.timestamp + contentVisibilityResponse.duration);
            }
        }
        // Set the token on the entity before processDependencies() runs
        Entity edsCollection = collection.getEdsCollection();
        // The token is built from the descriptor's four edge-auth fields. It is attached to the
        // current collection's entity, not to the newly built latest one.
        EdgeAuthToken token = new EdgeAuthToken(eds.edgeAuthToken,eds.edgeAuthTokenTimestamp,eds.edgeAuthTokenDuration,eds.edgeAuthTokenScope);
        edsCollection.setEdgeAuthToken(token);
        // The entity is persisted in the background, so this step does not wait for the write.
        edsCollection.backgroundPersist();

        // Only process dependencies if we did not have a filtered collection from which we can create the FilteredCollection.
        if(!_entityFactory.hasFilteredCollection(eds)) {
            processDependencies(eds);
        }
        
        // Update the collection itself
        FilteredCollection latest = _entityFactory.getOrCreateFilteredCollection(eds);
        latest.persist();
        
        // The new version is saved first, then linked as latest and marked completed, and only
        // then is the reference persisted with both changes.
        _collection.setLatest(latest);
        _collection.setUpdateCompleted();
        _collection.persist();
        
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(collection));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(collection));
    }
}
