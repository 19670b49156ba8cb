/*
 * Operation that asks a paged chunk of elements to load more, using the option chosen when the
 * operation was created.
 */
package com.adobe.dps.viewer.operation.collection;

import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;
    
    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption loadMoreOption)
    {
        super(true);
        
        _elements  = elements;
        _option = loadMoreOption;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // _key comes from the Operation superclass and is passed through with the option.
        _elements.loadMore(_key, _option);
    }
}
