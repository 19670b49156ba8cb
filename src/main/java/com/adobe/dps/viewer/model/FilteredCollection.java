/*
 * Wraps an unfiltered Collection to present a visibility-filtered view of it. Content metadata,
 * entitlement, refresh and paging calls are forwarded to the wrapped collection, while storage
 * location, pin state, download flags and last-access time are kept locally. Those local fields
 * are loaded from a FilteredCollectionData at construction and written back to it on persist, with
 * the inherited _persisted flag marking when they have changed. Reads take the inherited read
 * lock, and modifications require a valid ModificationKey and take the write lock. Element chunks
 * come from the wrapped collection and are filtered through the data's visibility map.
 */
package com.adobe.dps.viewer.model;

import android.content.Context;

import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.RefreshEntitlementsOperation;
import com.adobe.dps.viewer.operation.RefreshOffersOperation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dps.viewer.operation.pinning.ClearPinFlagsOperation;
import com.adobe.dps.viewer.operation.pinning.PinCollectionPagedChunksOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinInProgressOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinnedOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinnedWithErrorOperation;
import com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperation;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable {
    @Inject
    DatabaseUtils _databaseUtils;
    protected String _localStorageId;
    protected File _root;
    protected File _tempRoot;
    protected long _lastAccessedTime;
    protected int _pinState;
    protected int _downloadFlags;
    /**
     * Guards only the getOrCreate operation methods, separately from the inherited read and write
     * locks.
     */
    private final Object _operationLock = new Object();
    /**
     * Source of the persisted local fields and of the visibility map; it is read in the
     * constructor and written in persist.
     */
    private final FilteredCollectionData _filteredCollectionData;
    private Collection _unfilteredCollection = null;
    /**
     * Built lazily by getChunks and rebuilt by setSideloadedCollectionElements; it wraps the
     * unfiltered collection's chunks.
     */
    private FilteredCollectionChunks _filteredChunks;

    /**
     * Builds the cache id from the class name, the descriptor's self href and its visibility hash,
     * joined by four colons. For example, self href "a" with hash "h" gives
     * "FilteredCollection::::a::::h", and a descriptor without a visibility response gets
     * "NO_HASH". Each distinct visibility answer for the same collection therefore gets its own
     * id.
     */
    public static String generateId(CollectionDescriptor descriptor) {
        return FilteredCollection.class.getSimpleName() + "::::" + descriptor.selfHref + "::::" + ((descriptor.contentVisibilityResponse == null) ? "NO_HASH" : descriptor.contentVisibilityResponse.hash);
    }

    /**
     * The unfiltered collection is kept as given. With null data only an error is logged, and the
     * local fields, including the id, keep their defaults.
     */
    public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData) {
        super();
        _unfilteredCollection = collection;
        _filteredCollectionData = filteredCollectionData;
        if (_filteredCollectionData == null) {
            DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
        } else {
            // Copies the id, storage, pin, download and access-time fields out of the data object.
            loadDataFromPersistedFields();
        }

    }

    public Collection getEdsCollection() {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData() {
        return _filteredCollectionData;
    }

    // Entities that are missing from the visibility map count as visible.
    public boolean isVisible() {
        // Visibility is looked up under the wrapped collection's entity id, not under this
        // object's id.
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
        // A null map makes everything visible; otherwise a present key decides by its stored
        // Boolean.
        return visibilityMap == null || !visibilityMap.containsKey(this.getEntityId()) || visibilityMap.get(this.getEntityId());

    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }


    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
        // The key is checked before locking, so a bad key throws without touching the lock.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Only a real change clears _persisted, so setting the same time again does not cause
            // a write on the next persist.
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Checks to see if all of the indicated pieces of the collection have been installed.
     * If any given piece has not been installed, returns false and aborts.
     *
     * @param parts pieces to check
     * @return true if downloaded
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            // An empty argument list is rejected rather than treated as trivially true.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            // Every listed part must have its bit set. For example, with flags 3, asking for
            // DOWNLOAD_INITIATED and BROWSE_PAGE returns true, while adding PURGE_IN_PROGRESS
            // returns false when that part is reached.
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        // NOTHING returns true at once when no flag bit is set, and false at once
                        // otherwise.
                        if (_downloadFlags == 0) {
                            return true;
                        }
                        return false;
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the download flags with the mask of each given part in turn; BROWSE_PAGE adds its
     * bit.
     *
     * @param modificationKey key needed to modify this object
     * @param parts           parts to set
     */
    public void setDownloaded(ModificationKey modificationKey, DownloadPart... parts) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Kept so the method can tell afterwards whether the loop changed anything and
            // persistence is needed.
            int origInstalled = _downloadFlags;
            // Parts are applied in order, so a later overwriting part wins. With flags 4,
            // BROWSE_PAGE gives 0 and then 2; with flags 1, BROWSE_PAGE gives 3, and a following
            // DOWNLOAD_INITIATED resets it to 1.
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        // These parts overwrite the flags. An empty list leaves the flags
                        // unchanged.
                        _downloadFlags = part.mask;
                        break;
                    case BROWSE_PAGE:
                        // The browse page adds its bit to the initiated download, as a content
                        // part does in DynamicContent; a marked purge is dropped first.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            if (origInstalled != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Compares for equality, not as a bit test, because the pin state holds exactly one mask; with
     * state PINNED (2), asking about PIN_IN_PROGRESS (1) gives false.
     */
    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            return _pinState == pinState.mask;
        } finally {
            _readLock.unlock();
        }
    }

    public void setPinState(ModificationKey modificationKey, Object source, PinState pinState) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Changes are collected under the lock but dispatched after it is released, so listeners
        // run without the write lock held.
        List changes = new ArrayList<>();
        _writeLock.lock();
        try {
            int origPinState = _pinState;
            // The new mask replaces the old one outright; states are never combined.
            _pinState = pinState.mask;
            if (origPinState != _pinState) {
                changes.add(new PropertyChange(this, "pinState", origPinState, _pinState, source));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        // Nothing is dispatched when the state was already the requested one.
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Reuses a SetPinInProgressOperation already among the current operations, in which case the
     * silent argument is ignored; otherwise the operation factory creates a new one. The shared
     * operation lock serializes the scan and the creation across all six getOrCreate methods.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean silent) {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinInProgressOperation(this, silent);
        }
    }

    /**
     * Same reuse-or-create pattern as the pin-in-progress method, for SetPinnedOperation; the
     * first matching current operation found is returned.
     */
    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation) operation;
                }
            }
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation) operation;
                }
            }
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    /**
     * An unpin already among the current operations is returned instead of starting a second one.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            for (Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) operation;
                }
            }
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    /**
     * The id comes from the filtered data, through loadDataFromPersistedFields, and not from the
     * wrapped collection.
     */
    @Override
    public String getId() {
        return _id;
    }

    /**
     * From here on, identity, metadata and entitlement getters forward to the wrapped collection,
     * so they reflect its state and not anything stored for this filtered view.
     */
    @Override
    public String getSelfHref() {
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName() {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    @Override
    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
        // The token is stored on the wrapped collection; this object keeps no copy.
        _unfilteredCollection.setEdgeAuthToken(edgeAuthToken);
    }

    @Override
    public EdgeAuthToken getEdgeAuthToken() {
        return _unfilteredCollection.getEdgeAuthToken();
    }

    @Override
    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }

    /**
     * Search collections are skipped entirely, so neither the wrapped collection nor the filtered
     * data is written.
     */
    @Override
    public void persist() throws SQLException {
        if (_unfilteredCollection.isSearch()) return;
        // The wrapped collection is persisted on every call, whatever this object's own flag says.
        _unfilteredCollection.persist();
        // compareAndSet lets only one caller write the local fields per change; later calls find
        // _persisted already true and skip.
        if (_persisted.compareAndSet(false, true)) {
            saveDataToPersistedFields();
            _filteredCollectionData.persist();
        }
    }

    @Override
    public boolean isSimilar(EntityDescriptor descriptor) {
        // Similarity is as strict as sameness here.
        return isSame(descriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor descriptor) {
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;
        // Rebuilds the id in the format generateId uses, with getType() in place of the class
        // simple name (both give "FilteredCollection"), and compares it to this object's id. A
        // descriptor that is not a CollectionDescriptor fails the cast above.
        String id = this.getType() + "::::" + collectionDescriptor.selfHref + "::::" + (collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : "NO_HASH");
        return getId().equals(id);
    }

    @Override
    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean canBuyIfNotEntitled) {
        return _unfilteredCollection.isEntitled(canBuyIfNotEntitled);
    }

    @Override
    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch() {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword() {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public List<String> getKeywords() {
        return _unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh() {
        return _unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object source, EntityDescriptor descriptor, boolean doNotDispatchSignal) {
        // The wrapped collection applies the update. Its change list is then dispatched on this
        // object's own signal so that listeners of the filtered view are told too, unless dispatch
        // is suppressed.
        List<PropertyChange<Collection>> changes = _unfilteredCollection.updateWith(modificationKey, source, descriptor, doNotDispatchSignal);
        if (!changes.isEmpty() && !doNotDispatchSignal) {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(inputStream);
    }

    @Override
    public void postConstruct() {
        // Sets up post-construction state: a fresh change signal, registration in the model object
        // cache under this class and id, and then the element-added signal.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache) Collection.getDao().getObjectCache()).silentPut(FilteredCollection.class, getId(), this);
        } catch (SQLException e) {
            // A cache failure is only logged; construction continues and the element-added signal
            // is still created.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }
        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption direction) {
        // Paging requests are served by the wrapped collection.
        return _unfilteredCollection.loadMoreElements(chunk, direction);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget target) {
        // The collection argument is ignored and this object is passed instead, so the wrapped
        // collection loads on behalf of the filtered view.
        return _unfilteredCollection.loadAtAsync(this, target);
    }

    @Override
    public void loadAtSync(LoadAtTarget target) throws Throwable {
        // Unlike the async path, the synchronous load goes through the filtered chunks.
        getChunks().loadAt(target);
    }

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        // The filtered chunks are rebuilt after the wrapped collection takes the new elements, so
        // the view wraps the wrapped collection's current chunks rather than an earlier set.
        _unfilteredCollection.setSideloadedCollectionElements(elements);
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // Created on first use from the wrapped collection's chunks, which must be
            // CollectionChunks, together with the visibility map.
            if (_filteredChunks == null) _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks) _unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
            return _filteredChunks;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public OpenTo getOpenTo() {
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context) {
        return _unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount() {
        return _unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String filteredCollectionId) {
        // Forwards the question to the wrapped collection.
        return _unfilteredCollection.hasFilteredCollection(filteredCollectionId);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        // Filtered collections do not nest: all three overloads log and return null, so callers
        // must handle null.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    private void saveDataToPersistedFields() {
        // Writes the six local fields into the data object; persist calls this just before the
        // data is saved.
        _filteredCollectionData.setLocalStorageId(this._localStorageId);
        _filteredCollectionData.setLastAccessedTime(this._lastAccessedTime);
        _filteredCollectionData.setPinState(this._pinState);
        _filteredCollectionData.setRoot(this._root);
        _filteredCollectionData.setTempRoot(this._tempRoot);
        _filteredCollectionData.setDownloadFlags(this._downloadFlags);
    }

    private void loadDataFromPersistedFields() {
        // Also sets the inherited _id, which getId, isSame and the cache registration in
        // postConstruct rely on.
        _id = _filteredCollectionData.getCollectionId();
        this._localStorageId = this._filteredCollectionData.getLocalStorageId();
        this._lastAccessedTime = this._filteredCollectionData.getLastAccessedTime();
        this._pinState = this._filteredCollectionData.getPinState();
        this._root = this._filteredCollectionData.getRoot();
        this._tempRoot = this._filteredCollectionData.getTempRoot();
        this._downloadFlags = this._filteredCollectionData.getDownloadFlags();
    }


    /**
     * Used in the id built by isSame, so it must match the class name that generateId puts in the
     * id.
     */
    @Override
    public String getType() {
        return "FilteredCollection";
    }

    public static enum PinState {
        /**
         * The masks are powers of two, but the pin state stores only one of them at a time.
         */
        NONE(0), PIN_IN_PROGRESS(1), PINNED(2), PINNED_WITH_ERROR(4), PIN_IN_PROGRESS_SILENT(8);
        public final int mask;

        private PinState(int mask) {
            this.mask = mask;
        }
    }

    public static enum DownloadPart {
        /**
         * isDownloaded tests these as bits, while setDownloaded stores a single mask, to which
         * only BROWSE_PAGE adds its bit. NOTHING is 0 and has no bit, so it can only be tested as
         * "no flags at all".
         */
        NOTHING(0), DOWNLOAD_INITIATED(1), BROWSE_PAGE(2), PURGE_IN_PROGRESS(4);
        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }
}
