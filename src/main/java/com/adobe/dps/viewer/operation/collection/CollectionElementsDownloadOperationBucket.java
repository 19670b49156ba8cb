/*
 * Downloads a filtered collection's content as an OperationBucket made of three items, listed in
 * this order: browse page, dynamic banners and articles. Each item reports whether its work is
 * needed, and submitOperation creates an operation through the injected factory and starts it
 * before returning it. Only the articles operation reports progress back to the bucket, through
 * _progressHandler calling updateProgress. The success and failure hooks do nothing, and no
 * initial progress is supplied.
 */
package com.adobe.dps.viewer.operation.collection;

import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.FileListDownloadProgress;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
    /**
     * Injected after construction. It is only used inside submitOperation, so the bucket must be
     * injected before its items are submitted.
     */
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    
    public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
    {
        super();
        
        _collectionElement = collectionElement;
        _collection = collection;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        return new OperationBucketItem[]
        {
            // collection browse page
            new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    // The browse-page step is skipped once that part of the collection is
                    // downloaded. The banner and article steps below have no such check.
                    return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
                }
                
                @Override
                public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
                {
                    final Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                    // Every item starts its operation before returning it, so the returned
                    // operation is already running.
                    op.start();
                    
                    return op;
                }
            },            
            // dynamic banners
            new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    // With no downloaded check, the dynamic-banner step is requested every time
                    // the bucket runs its items.
                    return true;
                }
                
                @Override
                public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
                {
                    final Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
                    op.start();
                    
                    return op;
                }
            },
            // articles
            new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    return true;
                }

                @Override
                public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception
                {
                    final Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                    // The handler is attached before start, so progress dispatched as soon as the
                    // operation runs still reaches updateProgress.
                    op.getProgressSignal().add(_progressHandler);
                    op.start();
                    
                    return op;
                }
            },
        };
    }

    /**
     * Forwards each progress dispatch from the articles operation to this bucket. The cast assumes
     * that operation's progress is an OperationProgress.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>()
    {
        @Override
        public void onDispatch(final Operation operation)
        {
            updateProgress((OperationProgress)operation.getProgress());
        }
    };

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        // Returns null: this bucket supplies no starting progress of its own.
        return null;
    }

    @Override
    protected void onOperationFailure()
    {
    }

    @Override
    protected void onOperationSuccess()
    {
    }

    @Override
    public String getThreadDescription()
    {
        // The collection id serves as the thread description, so work for different collections
        // can be told apart.
        return _collection.getId();
    }
}
