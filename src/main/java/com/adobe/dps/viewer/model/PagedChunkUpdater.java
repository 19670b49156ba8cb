/*
 * Mutable holder that pairs a signaling paged chunk with the load option it was requested with.
 * The constructor nulls the merged previous/next chunks and the added-element list, so later code
 * must fill them in.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {
    public ISignalingPagedChunk thisChunk;

    public ISignalingPagedChunk prevChunkMerged;

    public ISignalingPagedChunk nextChunkMerged;

    public List<CollectionElement> elementsAdded;

    public ISignalingPagedChunk.LoadMoreOption loadOption;

    public PagedChunkUpdater(final ISignalingPagedChunk thisChunk, final ISignalingPagedChunk.LoadMoreOption loadOption) {
        this.loadOption = loadOption;
        this.thisChunk = thisChunk;
        prevChunkMerged = null;
        nextChunkMerged = null;
        elementsAdded = null;
    }
}
