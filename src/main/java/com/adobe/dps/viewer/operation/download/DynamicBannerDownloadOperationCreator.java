/*
 * Builds dynamic-banner update-and-download operations on demand and keeps the caller's removed
 * handler attached only to the most recent one. Each create call first detaches the handler from
 * the previous operation, then asks the operation factory for a new operation and subscribes the
 * handler to its removed signal. The banner name is captured at construction and returned for
 * logging.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationCreator;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator {

    private final Collection _collection;
    private final DynamicBanner _banner;
    private final CollectionElement _collectionElement;
    /**
     * Stays null until the first create call, so unregisterRemovedHandler has no effect before
     * then.
     */
    private Operation _operation = null;
    private final Signal.Handler<Operation> _removedHandler;
    private final String _bannerName;
    private final OperationFactory _operationFactory;

    public DynamicBannerDownloadOperationCreator(Collection collection,  CollectionElement collectionElement,
    		DynamicBanner banner, Signal.Handler<Operation> removedHandler, OperationFactory operationFactory) {
        _collection = collection;
        _collectionElement = collectionElement;
        _banner = banner;
        _bannerName = banner.getName();
        _removedHandler = removedHandler;
    	_operationFactory = operationFactory;
    }

    public void unregisterRemovedHandler() {
        if (_operation != null) {
            _operation.getRemovedSignal().remove(_removedHandler);
        }
    }

    public Signal.Handler<Operation> getRemovedHandler() {
        return _removedHandler;
    }
    
    @Override
    public Operation create() {
        // Detaching first means a later removal of the previous operation no longer reaches the
        // handler; only the operation returned here reports removal.
        unregisterRemovedHandler();
    	_operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
        _operation.getRemovedSignal().add(_removedHandler);
        return _operation;
    }

    @Override
    public String getStringForLogging() {
        return _bannerName;
    }
}
