package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ChunkElementsAddedData;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.IChunkList;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the scroll position of a collection element and dispatches a signal whenever it changes.
 */
public class CollectionScrollPositionManager {

    /**
     * Shared by all instances. A COLLECTION_FRAGMENT constructor that takes the reset path reads
     * it once: when set, the reset of every element is skipped and the flag is cleared, so it
     * affects only the next such construction.
     */
    public static boolean IS_ROTATING = false;
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    private CollectionScrollPosition _scrollPosition = null;
    private final CollectionElement _collectionElement;
    private final ScrollPositionManagerMode _managerMode;
    private ISignalingPagedChunk _elementsAddedChunk = null;

    public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collectionParent, ScrollPositionManagerMode mode, SignalFactory signalFactory, boolean carryOverFocusElement) {
        _collectionElement = collectionElement;
        _managerMode = mode;
        _scrollChangedSignal = signalFactory.createSignal();

        // Listen for any chunk merges we may have
        IChunkList chunkList = collectionParent.getChunks();
        // Registered before the scroll position exists. onDestroy removes it through the element's
        // content collection.
        chunkList.getChunkMergedSignal().add(_chunkMergedHandler);

        // Two strategies for setting the scroll position.
        // 1. If the readingPosition was RESET, then use the last read article and reset everyone else to the beginning
        // 2. If the collection was revealed for the first time, reset it to the beginning
        String focusEntityName = null;
        // A null chunk after the search below means the focus element was not found.
        ISignalingPagedChunk chunk = null;
        java.util.List<CollectionElement> viewableElements = null;
        int focusIndex = 0;

        // Start from the focus element of the stored scroll position, if there is one
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            CollectionScrollPosition scrollPosition = (CollectionScrollPosition) _collectionElement.getScrollPosition();
            focusEntityName = scrollPosition.getFocusEntityName();
        }

        // If this is a collection fragment whose reading position was reset or which has no collection yet
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT && (Collection.ReadingPosition.RESET.equals(collectionParent.getReadingPosition()) || _collectionElement.getCollection() == null)) {
            // When rotating, every element keeps its stored position and the flag is consumed
            // here.
            if (!IS_ROTATING) {
                // Reset all collections in all chunks
                for (ISignalingPagedChunk subChunk : chunkList.getChunks()) {
                    java.util.List<CollectionElement> subViewable = subChunk.getElementsClone();
                    for (CollectionElement subCollectionElement : subViewable) {
                        subCollectionElement.resetScrollPosition();
                    }
                }
            } else {
                IS_ROTATING = false;
            }
            // A nested collection that opens to the content view only keeps its focus element when it is carried over
            if (!collectionElement.isTopLevelCollection() && collectionParent != null && collectionParent.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                // With the name cleared, the search below is skipped and the position falls back
                // to the leading chunk's first element.
                if (!carryOverFocusElement)  {
                    // clear out the focus element name
                    focusEntityName = null;
                }
            }
        }

        if (focusEntityName != null) {
            // Look for the focus element among the viewables of each chunk
            for (ISignalingPagedChunk entryChunk : chunkList.getChunks()) {
                // A copy is taken so the size check after registering the added-elements handler
                // can tell whether the chunk grew in between.
                java.util.List<CollectionElement> subViewable = new ArrayList<>(entryChunk.getViewableElements());
                // The first match wins, in chunk order and then in list order.
                for (int viewableIndex = 0; viewableIndex < subViewable.size(); viewableIndex++) {
                    if (focusEntityName.equals(subViewable.get(viewableIndex).getContentElement().getName())) {
                        // We found the chunk we need
                        chunk = entryChunk;
                        viewableElements = subViewable;
                        focusIndex = viewableIndex;
                        break;
                    }
                }
                // If we found the chunk then break out
                if (chunk != null) {
                    break;
                }
            }
        }

        // If the focusEntity was not found
        if (chunk == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", focusEntityName, collectionParent.getId());
            // Also reached when the focus name is null or no chunk holds it.
            chunk = collectionParent.getLeadingChunk();
            viewableElements = new ArrayList<>(chunk.getViewableElements());
            // An empty leading chunk keeps the previous name, which may be null, with index 0 and
            // an empty list.
            focusEntityName = (chunk.currentViewableSize() > 0) ? chunk.getViewableElement(0).getContentElement().getName() : focusEntityName;
            focusIndex = 0;
        }

        // Listen for elements added to the chunk
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
        _elementsAddedChunk = chunk;
        // A fresh position has a zero-width window: left, right and focus are all the focus index.
        _scrollPosition = new CollectionScrollPosition(focusIndex, focusIndex, focusIndex, focusEntityName, chunk, viewableElements);

        // If the chunk now has more viewable elements than the copy we used, then fix the scroll
        if (chunk.getViewableElements().size() > viewableElements.size()) {
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk, new ArrayList<CollectionElement>(chunk.getViewableElements()));
        }

        // If we are pinning then listen for changes and do not call setScrollPosition because we do not want to update ourselves when we are defaulted in pinning mode
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            // Pinning mode mirrors the element's position and never writes it back, which is why
            // the setters throw in this mode.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } else {
            // Set the scroll position on the collection element and persist it
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Sets the scroll position. The manager will update the collection element as well. Not supported in pinning mode.
     *
     * @param scrollPosition
     * @param scrollDescriptor
     * @param persist
     * @param isFirstLoad
     */
    public void setScrollPosition(CollectionScrollPosition scrollPosition, NavigationController.ScrollDescriptor scrollDescriptor, boolean persist, boolean isFirstLoad) {
        // throw new exception (we should be looking at the collection element)
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        // Enter lock
        CollectionScrollPosition oldScrollPosition;
        boolean indexDifferent = false;
        synchronized (this) {

            oldScrollPosition = _scrollPosition;

            // Overwrite the scrollPosition's viewableElements with the current list if they are not equal
            if (!isFirstLoad && oldScrollPosition.getViewableElements() != scrollPosition.getViewableElements()) {

                // The comparison is by reference, so an equal list in a different object also
                // triggers the rebase by focus name.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
                scrollPosition = getUpdatedScrollPositionWithFocusEntityName(scrollPosition, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            }

            // Only update when the position differs or this is the first load
            if (!oldScrollPosition.equals(scrollPosition) || isFirstLoad) {
                // If the index position has changed we want to signal
                indexDifferent = !oldScrollPosition.equalsIntervalIndexWindow(scrollPosition);

                _scrollPosition = scrollPosition;
            }

        } // End sync lock

        // Persist or first load forces the element update and the signal even when the window is
        // unchanged. A change outside the index window updates the stored position but signals
        // nothing.
        if (indexDifferent || persist || isFirstLoad) {
            // Set on the collection element
            _collectionElement.setScrollPosition(scrollPosition, null, persist);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, _scrollPosition, scrollDescriptor));
        }
    }

    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Scrolls by name to a zero-width window at the element's index in the current list. It never
     * persists. An unknown name logs and leaves the position unchanged, with no signal.
     */
    void setScrollPosition(String entityName, NavigationController.ScrollDescriptor scrollDescriptor) {
        // throw new exception (we should be looking at the collection element)
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        CollectionScrollPosition scrollPosition, oldScrollPosition;
        synchronized (this) {

            oldScrollPosition = _scrollPosition;

            // check if the elements exists with given name
            int newViewablePos = oldScrollPosition.getViewablePosition(entityName);

            // if we cannot find the new elements
            if (newViewablePos == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", entityName);
                return;
            }

            _scrollPosition = new CollectionScrollPosition(newViewablePos, newViewablePos, newViewablePos, entityName, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            scrollPosition = _scrollPosition;
        } // End sync lock

        if (oldScrollPosition != scrollPosition) {
            // Set on the collection element and do not persist.
            _collectionElement.setScrollPosition(scrollPosition, null, false);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, scrollPosition, scrollDescriptor));
        }
    }

    /**
     * Scrolls to the given element, by its name if it has one, otherwise by its index.
     *
     * @param collectionElement
     * @param scrollDescriptor
     * @param persist
     */
    public void setScrollPosition(CollectionElement collectionElement, NavigationController.ScrollDescriptor scrollDescriptor, boolean persist) {
        // throw new exception (we should be looking at the collection element)
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        String entityName = collectionElement.getContentElement().getName();

        // Unnamed elements are placed by their own index. Only this path honours persist.
        if (entityName == null) {
            CollectionScrollPosition scrollPosition;
            int newScrollIndex = collectionElement.getIndex();

            synchronized (this) {
                CollectionScrollPosition oldScrollPosition = _scrollPosition;
                // Reusing the current chunk and list object passes the reference check in the
                // four-argument setter. A rebase would find no name and reset to 0.
                scrollPosition = new CollectionScrollPosition(newScrollIndex, newScrollIndex, newScrollIndex, null, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
            }

            // new position is determined
            setScrollPosition(scrollPosition, scrollDescriptor, persist, false);
        } else {
            // we have the name of the element we want to scroll to
            setScrollPosition(entityName, scrollDescriptor);
        }
    }

    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Rebuilds a position on the given list, keeping the focus element by name and the window
     * width on each side. Example: left 3, focus 5, right 8 with the focus now at 7 gives left 5,
     * focus 7, right 10. Only the focus index is checked against the list, so left and right may
     * fall outside it. A null or missing name resets to all zeros with no name.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition oldScrollPosition, ISignalingPagedChunk chunkViewableElementsFrom, java.util.List<CollectionElement> viewableElements) {
        // grab the current focus element name
        String focusElementName = oldScrollPosition.getFocusEntityName();
        // safe check
        if (focusElementName == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            // return the new scroll position with its states initialised to be 0
            return new CollectionScrollPosition(0, 0, 0, null, chunkViewableElementsFrom, viewableElements);
        }

        // retrieve the viewable position of focus element
        int newViewablePosition = getViewablePosition(focusElementName, viewableElements);
        if (newViewablePosition < 0 || newViewablePosition >= viewableElements.size()) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
            return new CollectionScrollPosition(0, 0, 0, null, chunkViewableElementsFrom, viewableElements);
        }

        // retrieve the focus index
        int focusIndex = oldScrollPosition.getFocusIndex();
        // retrieve left interval
        int leftInterval = focusIndex - oldScrollPosition.getLeftIndex();
        // retrieve the right interval
        int rightInterval = oldScrollPosition.getRightIndex() - focusIndex;

        // calculate the left index
        int leftIndex = newViewablePosition - leftInterval;
        // calculate the right index
        int rightIndex = newViewablePosition + rightInterval;

        // return the new scroll position
        return new CollectionScrollPosition(leftIndex, rightIndex, newViewablePosition, oldScrollPosition.getFocusEntityName(), chunkViewableElementsFrom, viewableElements);
    }

    /**
     * Returns -1 when no element has the name.
     */
    protected int getViewablePosition(String entityName, List<CollectionElement> viewableElements) {
        int viewablePosition = 0;
        for (CollectionElement curElement : viewableElements) {
            if (entityName != null && entityName.equals(curElement.getContentElement().getName())) {
                return viewablePosition;
            }
            viewablePosition++;
        }
        // elements does not exist with given name
        return -1;
    }

    /**
     * Triggered when elements are added to the chunk of the current scroll position.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {

        @Override
        public void onDispatch(ChunkElementsAddedData addedData) {
            // Rebases by focus name onto a fresh copy of the announcing chunk's list. A later call
            // to setScrollPosition that passes the previous list object is rebased again.
            CollectionScrollPosition oldScrollPosition, newScrollPosition;
            synchronized (CollectionScrollPositionManager.this) {
                // retrieve old scroll position
                oldScrollPosition = _scrollPosition;

                // Calculate what our new scroll position should be
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition, addedData.chunk, new ArrayList<CollectionElement>(addedData.chunk.getViewableElements()));
                newScrollPosition = _scrollPosition;
            }

            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldScrollPosition, newScrollPosition);

            // dispatch the scroll change signal. Note that the scroll position may not have actually changed.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, newScrollPosition, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * Follows scroll position changes of the collection element in pinning mode.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Signal.Handler<java.util.List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(java.util.List<PropertyChange<CollectionElement>> propertyChanges) {
            for (PropertyChange<CollectionElement> propertyChange : propertyChanges) {
                if ("scrollPosition".equals(propertyChange.getPropertyName())) {

                    // current scroll position
                    CollectionScrollPosition scrollPosition = (CollectionScrollPosition) propertyChange.getNewValue();
                    CollectionScrollPosition oldScrollPosition;

                    // ignore positions without viewable elements
                    if (scrollPosition.getViewableElements() == null) {
                        // Returning also ignores any later changes in the same batch.
                        return;
                    }

                    // The element's position is taken as it is, without rebasing, and its list
                    // becomes the current one.
                    synchronized (CollectionScrollPositionManager.this) {
                        oldScrollPosition = _scrollPosition;
                        _scrollPosition = scrollPosition;
                    }

                    _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, scrollPosition, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
                }
            }
        }

    };

    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();

            synchronized (CollectionScrollPositionManager.this) {
                CollectionScrollPosition copyScrollPosition = _scrollPosition;

                // If our chunk was merged, move the listener to the new chunk.
                if (copyScrollPosition.getChunk() == oldChunk) {
                    // Only the listener moves. The stored position keeps its chunk reference until
                    // the next rebase.
                    copyScrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _elementsAddedChunk = newChunk;
                }
            }
        }
    };

    /**
     *  Removes the listeners added by this manager.
     */
    public synchronized void onDestroy() {
        // The cast requires the element's content element to be a Collection. The merge handler is
        // removed only if that collection's chunk list is the one the constructor subscribed to.
        IChunkList chunkList = ((Collection)_collectionElement.getContentElement()).getChunks();
        chunkList.getChunkMergedSignal().remove(_chunkMergedHandler);
        _elementsAddedChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
    }

    /**
     * COLLECTION_FRAGMENT drives the position through the setters. PINNING only follows the
     * collection element and rejects the setters.
     */
    public static enum ScrollPositionManagerMode {
        COLLECTION_FRAGMENT,
        PINNING
    }
}
