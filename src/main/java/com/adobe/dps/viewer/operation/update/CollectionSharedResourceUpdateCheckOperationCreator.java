/*
 * Holds a collection and an OperationFactory so that a
 * CollectionSharedResourceUpdateCheckOperation for that collection can be built later through
 * create().
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationCreator;
import com.adobe.dps.viewer.operation.OperationFactory;

/**
 * OperationCreator for creating CollectionSharedResourceUpdateCheckOperations
 */
public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator
{
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    
    public CollectionSharedResourceUpdateCheckOperationCreator(Collection collection, OperationFactory operationFactory) {
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        // No operation is cached here; every call is passed straight to the factory.
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        // Log lines use the collection's name, whereas the operation itself reports the collection
        // id as its thread description.
        return _collection.getName();
    }
    
}
