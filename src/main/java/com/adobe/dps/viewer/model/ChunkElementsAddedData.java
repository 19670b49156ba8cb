/*
 * A holder of final fields that reports collection elements added to a paged chunk. It carries the
 * chunk, the added elements and the end they were added at. The list is kept as passed and not
 * copied.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Data describing a list of {@link CollectionElement}s that were added to a
 * {@link ISignalingPagedChunk}.
 */
public class ChunkElementsAddedData
{
    public final ISignalingPagedChunk chunk;

    public final List<CollectionElement> elementsAdded;

    public final LocationAdded locationAdded;

    public ChunkElementsAddedData(final ISignalingPagedChunk signalingPagedChunk,
            List<CollectionElement> elementsAdded, LocationAdded locationAdded)
    {
        this.chunk = signalingPagedChunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }

    /**
     * Tells which end of the chunk received elementsAdded.
     */
    public enum LocationAdded
    {
        FRONT,
        BACK;
    }
}
