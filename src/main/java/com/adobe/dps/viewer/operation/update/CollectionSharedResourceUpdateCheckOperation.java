/*
 * Fans one collection out into separate update checks for its shared resources. doWork asks
 * SharedResourceUtils for the shared-resource references in the collection and logs how many it
 * found. For each reference not already flagged for auto-update, it requests a
 * SHARED_RESOURCE_UPDATE_CHECK from the operation manager. The request passes false as its last
 * argument, while the bucket variant of this class passes true and resumes what it gets back.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import java.util.Set;

/** 
 * This operation creates update check operations for each the shared resources in a collection.
 */
public class CollectionSharedResourceUpdateCheckOperation extends Operation
{
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(Collection collection, OperationFactory operationFactory, 
                                                        SharedResourceUtils sharedResourceUtils) {
        super(false);
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }
    
    @Override
    public String getThreadDescription() {
        // Threads running this operation are labelled with the collection id, not its name.
        return _collection.getId();
    }
    
    @Override
    protected void doWork() throws Throwable {
        Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", 
                 sharedResources.size(), _collection.getId());
        for (final UnversionedReference<SharedResource> sharedResourceRef : sharedResources)
        {
            // A reference that already reports shouldTryAutoUpdate is headed for an update anyway,
            // so queuing a separate check for it is skipped.
            if (sharedResourceRef.shouldTryAutoUpdate()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", sharedResourceRef.getEntityId());
                continue;
            }
            // The request is keyed by task type plus reference. The manager receives a creator
            // holding the reference, collection and factory rather than a built operation.
            _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, sharedResourceRef, 
                                               new SharedResourceUpdateCheckOperationCreator(sharedResourceRef, _collection, _operationFactory), false);
        }
    }
}
