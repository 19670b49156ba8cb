/*
 * Declares a list of paged chunks that can be loaded at a target, updated or merged through a
 * PagedChunkUpdater, and observed through signals for chunks being added, merged and removed.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * List of ISignalingPagedChunks
 */
public interface IChunkList 
{
    /**
     * Declared to throw Throwable, so callers must handle any failure type.
     */
    public abstract ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;
    public abstract List<ISignalingPagedChunk> getChunks();
    public abstract void handleUpdate(PagedChunkUpdater chunk);
    public abstract void mergeChunkIfOverlapped(PagedChunkUpdater updater);

    // Events
    public abstract Signal<ISignalingPagedChunk> getChunkAddedSignal();
    public abstract Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
    public abstract Signal<ISignalingPagedChunk> getChunkRemovedSignal();
    public abstract ISignalingPagedChunk getLeadingChunk();
}
