/*
 * Presents another paged chunk through a visibility filter: counts, element lists and index
 * lookups come from two local lists, one of all kept elements and one of the viewable subset.
 * Paging, loading, ids and operation bookkeeping pass straight through to the wrapped chunk. The
 * local lists fill lazily: the first size or element accessor runs one full pass over the wrapped
 * chunk's elements. After that, the wrapped chunk's elements-added signal drives incremental
 * updates, and only the kept elements are re-dispatched on this object's own signal. Wherever both
 * list monitors are held, _filteredElements is locked first.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A delegate ISignalingPagedChunk that wraps the given
 * unfilteredChunk in a visibility filter. It additionally keeps
 * a separate list of the current viewable elements
 */
public class FilteredPagedChunk implements ISignalingPagedChunk {

    /**
     * Read and written only while both list monitors are held, so the full pass in filterChunk
     * runs at most once.
     */
    private boolean _hasFiltered = false;
    /**
     * The entities after having gone through filtering
     */
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
    /**
     * Holds the kept elements whose isViewable() was true when they were added, in the same
     * relative order as in _filteredElements.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();


    /**
     * Listeners of this chunk subscribe here; each dispatch names this object as the chunk and
     * carries only the elements that passed the filter.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

    public final ISignalingPagedChunk _unfilteredChunk;
    /**
     * Maps a content entity id to its visibility. A null map keeps every element, and an id
     * missing from the map is also kept; an element is dropped when its id maps to false.
     */
    private final Map<String, Boolean> _visibilityMap;

    public FilteredPagedChunk(ISignalingPagedChunk unfilteredChunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
    {
        _unfilteredChunk = unfilteredChunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();
        // The handler is registered at once, but the lists stay empty until the first accessor
        // calls filterChunk, so construction does no filtering work.
        unfilteredChunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    /**
     * Copies the wrapped chunk's current elements through the filter into both lists, once; later
     * calls return without work. The elements-added handler calls this while already holding both
     * monitors, which Java's reentrant monitors allow.
     */
    private void filterChunk()
    {
        synchronized(_filteredElements)
        {
            synchronized(_filteredViewableElements)
            {
                if(!_hasFiltered)
                {
                    _hasFiltered = true;
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Keeps the lists in step with the wrapped chunk and forwards a filtered copy of each
     * notification to this chunk's listeners.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            synchronized(_filteredElements)
            {
                synchronized(_filteredViewableElements)
                {
                    // Before the first full pass, the added elements are picked up by that pass;
                    // listeners are still told which of them passed the filter.
                    if(!_hasFiltered)
                    {
                        filterChunk();
                        // Copies the incoming list so retainAll leaves the notification's own list
                        // untouched. Example: incoming [a, b] where b is filtered out gives passed
                        // = [a].
                        List<CollectionElement> passed = new ArrayList<CollectionElement>(data.elementsAdded);
                        passed.retainAll(_filteredElements);
                        _elementsAddedSignal.dispatch(new ChunkElementsAddedData(FilteredPagedChunk.this, passed, data.locationAdded));
                        return;
                    }
                    // Normal path after the first pass: the new elements are filtered into the
                    // lists at whichever end the wrapped chunk reported.
                    ChunkElementsAddedData filteredElementData = addElements(data);
                    _elementsAddedSignal.dispatch(filteredElementData);
                }
            }
        }
    };

    /**
     * FRONT prepends and any other location appends; the returned data names this chunk as its
     * source and lists only the kept elements.
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData data)
    {
        List<CollectionElement> addedElements;
        if(data.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT)
            addedElements = addElementsToFront(data.elementsAdded);
        else
            addedElements = addElementsToBack(data.elementsAdded);

        return new ChunkElementsAddedData(this, addedElements, data.locationAdded);
    }

    /**
     * Walks the input backwards and inserts each kept element at index 0, which keeps input order:
     * adding [x, y] to [z] inserts y first, giving [y, z], then x, giving [x, y, z]. The returned
     * list holds the kept elements in input order.
     */
    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        // Add from the last to the first to keep in order
        for(int i = elements.size() - 1; i >= 0; --i)
        {
            CollectionElement element = elements.get(i);
            String contentId = element.getContentElement().getEntityId();
            // Example: with the map {a=false, b=true}, elements with ids a, b and c keep b and c,
            // and a is dropped.
            if(_visibilityMap == null || !_visibilityMap.containsKey(contentId) || (_visibilityMap.get(contentId) == true))
            {
                // Insert at top
                filteredElements.add(0, element);
                _filteredElements.add(0, element);
                // Only viewable elements also go into the viewable list, so its indexes differ
                // from those of _filteredElements.
                if(element.isViewable())
                    _filteredViewableElements.add(0, element);
            }
        }
        return filteredElements;
    }

    /**
     * Appends the kept elements, in input order, to both lists and returns them; an empty input
     * yields an empty list.
     */
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        for(CollectionElement element : elements)
        {
            String contentId = element.getContentElement().getEntityId();
            if(_visibilityMap == null || !_visibilityMap.containsKey(contentId) || (_visibilityMap.get(contentId) == true))
            {
                filteredElements.add(element);
                _filteredElements.add(element);
                if(element.isViewable())
                    _filteredViewableElements.add(element);
            }
        }
        return filteredElements;
    }

    ///////////////////// ISignalingPagedChunk Things //////////////////

    @Override
    public boolean isEmpty() {
        // Taken from the wrapped chunk, so this can report non-empty even when the filter dropped
        // every element.
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    @Override
    public int totalSize()
    {
        // Once the wrapped chunk is complete, the filtered count is exact. Before that, the
        // wrapped chunk's own total is returned, and it also counts elements the filter would
        // drop.
        filterChunk();
        if(isComplete())
        {
            synchronized(_filteredElements)
            {
                return _filteredElements.size();
            }
        }
        else
        {
            return _unfilteredChunk.totalSize();
        }
    }

    @Override
    public int pageSize() {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize() {
        // Counts only the elements loaded so far that passed the filter.
        filterChunk();
        synchronized(_filteredElements)
        {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();
        synchronized(_filteredViewableElements)
        {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey pubKey, LoadMoreOption option)
            throws DistributionException
    {
        _unfilteredChunk.loadMore(pubKey, option);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        // The index is into the viewable subset, not into getElements(); an out-of-range index
        // throws from LinkedList.get.
        filterChunk();
        synchronized(_filteredViewableElements)
        {
            return _filteredViewableElements.get(index);
        }
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();
        synchronized(_filteredElements)
        {
            // The copy is made under the monitor, so callers can iterate it without holding the
            // lock while the handler appends.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // getElements already returns a fresh copy, so nothing more is cloned.
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();
        synchronized(_filteredViewableElements)
        {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }


    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> op) {
        _unfilteredChunk.registerOperation(op);
    }

    @Override
    public void operationComplete(Operation<?> op) {
        _unfilteredChunk.operationComplete(op);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString() {
        return "[" + FilteredPagedChunk.class.getSimpleName() + ":" 
                + hashCode() + ", " + "unfilteredChunk=" + _unfilteredChunk + "]";
    }
}
