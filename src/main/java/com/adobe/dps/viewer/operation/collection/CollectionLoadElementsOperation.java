/*
 * Operation that loads a collection's elements at a given target synchronously and then persists
 * the collection, returning no result.
 */
package com.adobe.dps.viewer.operation.collection;

import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
    private final LoadAtTarget _loadAtTarget;
    private final Collection _collection;
    
    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        
        _collection  = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // persist runs only if loadAtSync returns normally. An exception there skips persisting
        // and propagates out of doWork.
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
