/*
 * Operation that updates a collection in place from a descriptor, but only while both the
 * descriptor and the collection are shells.
 */
package com.adobe.dps.viewer.operation.collection;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress>
{
    private final CollectionDescriptor _descriptor;
    private final Collection _collection;

    public CollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor descriptor)
    {
        super(true);

        _collection = collection;
        _descriptor = descriptor;
   }

    @Override
    protected void doWork() throws Throwable
    {
        // Both must be shells. For example, a shell descriptor for a collection that is no longer
        // a shell makes doWork return without changing anything.
        if (_descriptor.isShell && _collection.isShell())
        {
            _collection.updateWith(_key, null, _descriptor, false);
        }
    }
}
