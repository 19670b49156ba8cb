/*
 * Presents an unfiltered chunk list through FilteredPagedChunk wrappers, one per chunk, built with
 * the shared visibility map and keyed by chunk id. The wrappers are built lazily. The first read,
 * add, remove or lookup wraps every chunk the unfiltered list holds at that moment. After that,
 * the add, remove and merge signals from the unfiltered list keep the wrappers in step, and each
 * is re-dispatched on this object's own signals with wrappers in place of the raw chunks. Loads
 * and merges are forwarded to the unfiltered list, and every change to the wrapper list and maps
 * is made while holding the _filteredChunks monitor.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IChunkList implementation for FilteredCollections.  This class is a wrapper around an unfiltered
 * IChunkList.
 */
public class FilteredCollectionChunks implements IChunkList {

    /**
     * Wrappers keyed by id: inserts use the wrapper's own id and lookups use the raw chunk's id,
     * so the two ids are taken to match.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    /**
     * Raw chunks by id, added and removed together with the matching wrapper entry.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();

    /**
     * Wrappers in the order they were added; this list is also the monitor that the fill, add,
     * remove and lookup paths lock on.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Set as soon as the initial fill starts, so the fill runs at most once per instance.
     */
    private boolean _hasFiltered = false;

    private final IChunkList _unfilteredList;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    public FilteredCollectionChunks(IChunkList unfilteredList, Map<String, Boolean> visibilityMap,
            SignalFactory signalFactory) {
        _unfilteredList = unfilteredList;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;
        // These are the signals listeners of this object receive, carrying wrappers instead of the
        // unfiltered list's chunks.
        _chunkMergedSignal = signalFactory.createSignal();
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();
        // Instance field initializers run before the constructor body, so the three handler fields
        // are already non-null here; from now on changes in the unfiltered list reach this object
        // even before the initial fill.
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }

    /**
     * The monitor is held across the whole loop, and the flag is set before the loop because
     * addNewChunk calls back into this method; the reentrant monitor plus the set flag make that
     * inner call return at once.
     */
    private void filterChunks() {
        synchronized (_filteredChunks) {
            if (!_hasFiltered) {
                _hasFiltered = true;
                for (ISignalingPagedChunk chunk : _unfilteredList.getChunks()) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    /**
     * Wraps and records a chunk unless its id is already present; in that case a warning is logged
     * and the existing wrapper is returned, so adding the same chunk twice yields one wrapper.
     */
    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            // The initial fill runs first: if the unfiltered list already holds this chunk, the
            // fill wraps it and the branch below finds its id and returns that wrapper.
            filterChunks();
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                FilteredPagedChunk filtered = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                _filteredChunks.add(filtered);
                _filteredChunkIdMap.put(filtered.getId(), filtered);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
                return filtered;
            } else {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                return _filteredChunkIdMap.get(chunk.getId());
            }
        }
    }

    /**
     * Drops both map entries for the chunk's id and returns the stored wrapper, or logs an error
     * and returns null when the id is unknown.
     */
    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            filterChunks();
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                ISignalingPagedChunk removed = _filteredChunkIdMap.get(chunk.getId());
                // The stored wrapper is removed, not the argument, because the list holds wrappers
                // rather than raw chunks.
                _filteredChunks.remove(removed);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
                return removed;
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                return null;
            }
        }
    }

    /**
     * Returns the live list, so the caller must hold the _filteredChunks monitor for as long as it
     * uses the result.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    /**
     * Returns a shallow copy, so callers can iterate while chunks change. It triggers the initial
     * fill if it has not run yet.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ISignalingPagedChunk> getChunks() {
        synchronized (_filteredChunks) {
            return (List<ISignalingPagedChunk>) getChunksInternal().clone();
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        synchronized (_filteredChunks) {
            // Scans in insertion order for the first wrapper with no previous page; returns null
            // if none qualifies, including when the list is empty.
            for (ISignalingPagedChunk chunk : getChunksInternal()) {
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
            return null;
        }
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable {
        // The unfiltered load runs outside the monitor; the lookup below finds a wrapper only if
        // the loaded chunk's id is in the map by then, through the initial fill or the chunk-added
        // handler, and otherwise logs and returns null.
        ISignalingPagedChunk chunk = _unfilteredList.loadAt(target);
        synchronized (_filteredChunks) {
            filterChunks();
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                return _filteredChunkIdMap.get(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d",
                        chunk.getId());
                return null;
            }
        }
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater pagedChunkUpdater) {
        ISignalingPagedChunk thisChunk = pagedChunkUpdater.thisChunk;
        try {
            if (_filteredChunkIdMap.containsKey(thisChunk.getId())) {
                // Fetches the stored PagedChunk with the same id, using the id as a string key, so
                // the unfiltered list merges raw chunks; a merge it reports on its merged signal
                // comes back through _chunkMergedHandler. A database error is logged, not thrown.
                PagedChunk chunk = PagedChunk.getDao().queryForId(thisChunk.getId() + "");
                PagedChunkUpdater newUpdater = new PagedChunkUpdater(chunk, pagedChunkUpdater.loadOption);
                _unfilteredList.mergeChunkIfOverlapped(newUpdater);
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d",
                        thisChunk.getId());
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    @Override
    public void handleUpdate(PagedChunkUpdater pagedChunkUpdater) {
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }

    /**
     * Ids that are already wrapped are skipped, so a repeated add signal is not re-dispatched;
     * otherwise the wrapper returned by addNewChunk is dispatched.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                _chunkAddedSignal.dispatch(addNewChunk(chunk));
            }
        }
    };

    /**
     * Only ids that are already known are removed, so the removed signal carries the wrapper that
     * was dropped.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                _chunkRemovedSignal.dispatch(removeChunk(chunk));
            }
        }
    };

    /**
     * Both values of the incoming change are cast to chunks and replaced by their wrappers; a
     * value with no wrapper becomes null after an error log, and the change is re-dispatched with
     * this object as its first and last argument.
     */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            ISignalingPagedChunk old = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk block = (ISignalingPagedChunk) change.getNewValue();
            ISignalingPagedChunk oldChunk = getChunk(old);
            ISignalingPagedChunk newChunk = getChunk(block);

            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(
                    FilteredCollectionChunks.this, "chunkMerge",
                    oldChunk, newChunk, FilteredCollectionChunks.this));
        }
    };

    /**
     * Looks up the wrapper by the raw chunk's id after the initial fill; returns null, with an
     * error log, when the id is absent.
     */
    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            filterChunks();
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                return _filteredChunkIdMap.get(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d",
                        chunk.getId());
                return null;
            }
        }
    }
}
