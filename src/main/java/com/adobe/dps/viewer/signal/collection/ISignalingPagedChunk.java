/*
 * Declares a chunk of CollectionElements that grows through loadMore, which takes a
 * ModificationKey and one of the three LoadMoreOption values and may throw DistributionException.
 * Listeners hear of added elements through a Signal carrying ChunkElementsAddedData. Through
 * OperationOwner it is also an owner of operations.
 */
package com.adobe.dps.viewer.signal.collection;

import com.adobe.dps.viewer.model.ChunkElementsAddedData;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

/**
 * A page-loaded run of a collection's elements that signals the elements it adds.
 */
public interface ISignalingPagedChunk extends OperationOwner
{
    enum LoadMoreOption
    {
        INIT, NEXT, PREV
    }

    boolean isEmpty();

    boolean isComplete();

    int totalSize();

    int pageSize();

    int currentSize();

    int currentViewableSize();

    void loadMore(ModificationKey modificationKey, LoadMoreOption option) throws DistributionException;

    int getId();

    CollectionElement getViewableElement(int index);

    LinkedList<CollectionElement> getElements();

    List<CollectionElement> getElementsClone();

    LinkedList<CollectionElement> getViewableElements();

    /**
     * Under the Signal contract, handlers run synchronously on the dispatching thread, in the
     * order they were added.
     */
    Signal<ChunkElementsAddedData> getElementsAddedSignal();

    String getPrevPage();

    String getNextPage();
}
