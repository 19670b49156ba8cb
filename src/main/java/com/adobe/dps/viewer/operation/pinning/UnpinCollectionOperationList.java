/*
 * Builds the list of unpin steps for every version of a collection that shares its entity id.
 * getItems asks the pin manager which versions can be unpinned and skips any version whose pin
 * state is already NONE. For each remaining version it adds one item that always runs and submits
 * the pin manager's unpin operation for that version. When the user started the unpin, versions
 * that were still pinning are reported to analytics as cancelled downloads.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Coordinates the unpin operations for every version of a Collection that can be unpinned.
 */

public class UnpinCollectionOperationList extends OperationList {

  @Inject
  CollectionEvents _collectionEvents;
  @Inject
  PinManager _pinManager;

  private final FilteredCollection _collection;
  /**
   * Affects only the analytics event; the same versions are unpinned either way.
   */
  private final boolean _isUserInitiated;

  public UnpinCollectionOperationList(final FilteredCollection collection,
      final boolean isUserInitiated) {
    _collection = collection;
    _isUserInitiated = isUserInitiated;
  }

  @Override
  protected OperationListItem[] getItems() {
    final Set<FilteredCollection> versions = _pinManager
        .getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());

    final List<OperationListItem> items = new ArrayList<OperationList.OperationListItem>();
    for (final FilteredCollection collection : versions) {
      // No need to unpin a collection that has no pin state
      if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {

        if (_isUserInitiated) {
          // Either in-progress flag counts. A version in neither in-progress state is still
          // unpinned, but no cancellation event is recorded for it.
          if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
              || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
            // The event is recorded while the list is being built, before any unpin operation has
            // been submitted.
            _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
          }
        }

        items.add(new OperationList.OperationListItem() {

          @SuppressWarnings("unchecked")
          @Override
          public Operation<OperationProgress> submitOperation() throws Exception {
            // The loop variable is final, so each anonymous item keeps and unpins its own version.
            return _pinManager.unpinCollection(collection);
          }

          @Override
          public boolean needsToPerformOperation() {
            return true;
          }
        });
      }
    }

    DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s",
        items.size(), _collection.getEntityId());

    // An empty set of versions gives a zero-length array.
    return items.toArray(new OperationListItem[items.size()]);
  }

}
