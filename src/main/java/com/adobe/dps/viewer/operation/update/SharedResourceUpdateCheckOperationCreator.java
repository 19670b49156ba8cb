/*
 * Holds the shared-resource reference, its parent collection and an OperationFactory, and builds
 * the SharedResourceUpdateCheckOperation only when create is called.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationCreator;
import com.adobe.dps.viewer.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator
{
    private final UnversionedReference<SharedResource> _reference;
    private final Collection _parentCollection;
    private final String _sharedResourceId;
    private final OperationFactory _operationFactory;
    
    public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> sharedResourceReference, Collection parentCollection, OperationFactory operationFactory) {
        _reference = sharedResourceReference;
        _parentCollection = parentCollection;
        // The entity id is read once here, so getStringForLogging returns it without touching the
        // reference again.
        _sharedResourceId = _reference.getEntityId();
        _operationFactory = operationFactory;
    }
    
    @Override
    public Operation create() {
        // Each call asks the factory again with the same reference and collection; no operation is
        // cached here.
        return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
    }
    
    @Override
    public String getStringForLogging() {
        return _sharedResourceId;
    }

}
