/*
 * Holds one page-linked window of a collection's elements, stored as an ORMLite row with next and
 * previous page URLs and sizes, with its CollectionElement joins loaded lazily from the database.
 * loadMore fetches a page URL over HTTP through EntitlementHelper and parses it into an
 * ElementsDescriptor. consumeDescriptor turns its entries into content entities and
 * CollectionElements, renumbers indices, persists them, updates the links, asks the owning
 * IChunkList to merge overlapping chunks, then persists the chunk. handleUpdate forwards the
 * resulting PagedChunkUpdater to the chunk list and signals listeners. A read/write lock guards
 * the page fields and persistence flags, a separate monitor guards the element lists, and the
 * static DATABASE_LOCK serializes DAO writes across instances.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.LayoutCardTemplate;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.BannerDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicBannerDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Only the id, nextPage, prevPage, pageSize, totalSize and collectionId columns are stored;
 * element lists, flags and locks live in memory and are rebuilt for each instance.
 */
@DatabaseTable
@SuppressWarnings("UnusedDeclaration")
public class PagedChunk
        implements Persistent, Iterable<CollectionElement>, ISignalingPagedChunk {
    
    /**
     * Shared by every instance; stays null until the first successful getDao call.
     */
    static Dao<PagedChunk, String> _dao; // Static; see getDao()
    
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    static SignalFactory _signalFactory;
    /**
     * Held around createOrUpdate and delete so that writes to this table from different chunks do
     * not run at the same time.
     */
    public static final Object DATABASE_LOCK = new Object(); // Static; see persist()

    /**
     * Creates the DAO through the statically injected PersistenceManager on first use and reuses
     * it afterwards; if creation throws, _dao stays null and the next call tries again.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }
        return _dao;
    }
    
    /**
     * Neither constructor sets these; member injection must fill them before loadMore or either
     * init method runs, since those paths call the factory, parser, executor and services.
     */
    @Inject ExceptionUtils _exceptionUtils;
    @Inject EntityFactory _entityFactory;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;
    @Inject EntitlementService _entitlementService;
    @Inject EntitlementHelper _entitlementHelper;
    
    /**
     * Guards _id, the page links and persist/unpersist. persist takes only the read lock, so two
     * concurrent persist calls rely on the getAndSet of _persisted to let just one of them write.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock(), _writeLock = _lock.writeLock();
    /**
     * Monitor for _elements, _viewableElements and their loaded flags; getElements re-enters it,
     * which Java monitors allow.
     */
    private final Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;
    /**
     * True when the stored row matches memory. The page setters and both init methods clear it,
     * and persist sets it. _unpersisted, when true, makes persist a no-op: it is set after a
     * delete, or by the constructor when isNew is false.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    /**
     * Cache for isComplete; once it becomes true it is never reset, even if a page link is set
     * again later.
     */
    private boolean _isComplete = false;
    
    /**
     * ORMLite assigns this when the row is first created and it holds 0 before that;
     * consumeDescriptor passes it as the chunk id of each new CollectionElement, and getElements
     * queries by it.
     */
    @DatabaseField(columnName = "id", generatedId=true)
    protected int _id;
    @DatabaseField(columnName = "nextPage")
    private String _nextPage;
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;
    /**
     * Taken from the descriptor's totalNumberOfItems, Integer.MAX_VALUE when the server omits it,
     * or the list size for a fixed-list init.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;
    /**
     * As a foreign field, only the collection's id is stored in the column.
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    public Collection _collection;
    /**
     * Kept in ascending index order: PREV loads insert at the front and every other option appends
     * at the end.
     */
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
    /**
     * False only for instances ORMLite creates, so their first getElements call reads the rows
     * from the database; the two-argument constructor and the fixed-list init set it to true.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
    
    /**
     * This initializer reads the static _signalFactory, so static injection must have run before
     * any constructor is called.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
    /**
     * Set by the first getViewableElements call; after that the list is rebuilt only by
     * updateViewableElementsList, which consumeDescriptor calls when elements were added.
     */
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    /**
     * loadMore checks modification keys through this delegate, and the operation methods below
     * forward to it.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    /**
     * The chunk list that receives updates and merge requests. It comes from the two-argument
     * constructor, or from the collection in postConstruct for database-loaded instances, and it
     * must be set before init or loadMore runs.
     */
    private IChunkList _chunks;

    
    /** Do not use outside of ORMLite */
    public PagedChunk() {
        // A row just read by ORMLite already matches memory, so persist does nothing until
        // something changes it.
        _persisted.set(true);
    }
    
    /**
     * An existing chunk (isNew false) gets _unpersisted set, so persist never writes it. Its
     * elements count as loaded, so getElements does not query the database.
     */
    public PagedChunk(CollectionChunks chunks, boolean isNew) {
        _chunks = chunks;
        _collection = chunks.getCollection();
        _unpersisted.set(!isNew);
        _hasLoadedElements.set(true);
    }
    
    /**
     * Initialize chunk from ElementsDescriptor. Does not persist changes; caller must invoke persist method separately.
     */
    public void init(ElementsDescriptor descriptor) {
        // consumeDescriptor already calls persist, but before the sizes below are set; resetting
        // _persisted at the end lets the caller's persist write them.
        handleUpdate(consumeDescriptor(descriptor, LoadMoreOption.INIT));
        Integer totalSize = descriptor.totalNumberOfItems;
        if (totalSize != null) {
            this._totalSize = totalSize;
        } else {
            this._totalSize = Integer.MAX_VALUE;
        }
        // Counts every descriptor entry, including ones consumeDescriptor skipped for lacking a
        // card template: 20 entries with 2 such entries give pageSize 20 and 18 elements.
        this._pageSize = descriptor.elements.size();
        _persisted.set(false);
    }
    
    /**
     * Initialize chunk from a fixed set of elements. Does not persist changes; caller must invoke persist method separately.
     */
    public void init(List<CollectionElement> elements) {
        // Marking the elements loaded under the lock stops a later getElements call from replacing
        // this list with database rows.
        synchronized (_elementsLock) {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        // For a fixed list, totalSize and pageSize both equal its size, for example 5 and 5, and
        // no page links are set.
        this._totalSize = _elements.size();
        this._pageSize = this._totalSize;
        _persisted.set(false);
    }
    
    @Override
    public int getId() {
        // The read lock pairs with the write lock in the setters, so readers see a link only after
        // the write that set it completes.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getPrevPage() {
        _readLock.lock();
        try {
            return _prevPage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Set previous page url to {@code prevPage} and invalidate the chunk by setting
     * {@link #_persisted} to false.
     */
    public void setPrevPage(String prevPage) {
        _writeLock.lock();
        try {
            this._prevPage = prevPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getNextPage() {
        _readLock.lock();
        try {
            return _nextPage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Set next page url to {@code nextPage} and invalidate the chunk by setting
     * {@link #_persisted} to false.
     */
    public void setNextPage(String nextPage) {
        _writeLock.lock();
        try {
            this._nextPage = nextPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }
    
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // Instances loaded by ORMLite have no chunk list yet, so they take the one held by their
        // collection.
        if (_chunks == null && _collection != null) {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        // Chunks of search collections are not persisted.
        if (_collection == null || _collection.isSearch()) {
            return;
        }
        _readLock.lock();
        try {
            // _persisted is marked before writing so that a concurrent persist skips; on
            // SQLException it is cleared again so a later call retries. Chunks flagged as
            // unpersisted are never written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }        
    }

    public void unpersist() throws SQLException {
        // Chunks of search collections are not persisted.
        if (_collection == null || _collection.isSearch()) {
            return;
        }
        _writeLock.lock();
        try {
            // The getAndSet ensures the row is deleted at most once, and the write lock keeps
            // persist from running during the delete.
            if (!_unpersisted.getAndSet(true)) {     
                synchronized (PagedChunk.DATABASE_LOCK) {
                    getDao().delete(this);
                }
                // Mark as persisted so that a later persist() does nothing.
                this._persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    

    @Override
    public LinkedList<CollectionElement> getElements() {
        synchronized (_elementsLock) {
            // The first call loads this chunk's rows for its collection, ordered by index
            // ascending. On SQLException it only logs, leaving the list empty, and the flag stays
            // set so there is no retry. The live list is returned, and consumeDescriptor adds to
            // it directly.
            if (!_hasLoadedElements.getAndSet(true)) {

                // Lock order is _elementsLock, then CollectionElement.DATABASE_LOCK.
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        Where<CollectionElement, Integer> where = CollectionElement.getDao().queryBuilder()
                                .orderBy("index", true).where();
                        where.eq("collectionId", _collection);
                        where.and();
                        where.eq("chunkId", _id);

                        List<CollectionElement> elementsFromDatabase = where.query();
                        _elements.clear();
                        _elements.addAll(elementsFromDatabase);

                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s",
                                 _collection);
                    }
                }
            }
        }
        return _elements;
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // Copying under the same monitor gives callers a snapshot that later inserts do not
        // change.
        synchronized (_elementsLock) {
            LinkedList<CollectionElement> currentElements = getElements();
            return new ArrayList<CollectionElement>(currentElements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        synchronized (_elementsLock) {
            if (!_hasLoadedViewableElements.getAndSet(true)) {
                updateViewableElementsList();
            }
        }
     
        return _viewableElements;
    }

    /**
     * Rebuilds the filtered list in element order, keeping only elements whose isViewable returns
     * true; getElements may load rows from the database first.
     */
    void updateViewableElementsList() {
        synchronized (_elementsLock) {
            _viewableElements.clear();
            for (CollectionElement element : getElements()) {
                if (element.isViewable()) {
                    _viewableElements.add(element);
                }
            }
        }        
    }


    @Override
    public int currentSize() {
        // May trigger the lazy database load of the elements.
        return getElements().size();
    }
    
    @Override
    public int currentViewableSize() {
        return getViewableElements().size();
    }

    @Override
    public int totalSize() {
        return _totalSize;
    }
    
    /**
     * @return size of the current page returned by the server.
     */
    @Override
    public int pageSize(){
        return _pageSize;
    }
    
    @Override
    public boolean isEmpty() {
        return getElements().isEmpty();
    }



    @Override
    public CollectionElement getViewableElement(int index) {
        return getViewableElements().get(index);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator() {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete() {
        // A chunk counts as complete when it has neither a previous nor a next page link.
        if (!_isComplete) {
            _isComplete = (getPrevPage() == null && getNextPage() == null);
        }
        
        return _isComplete;
    }

    /**
     * Executes a network request to fetch the next or previous {@link Collection}'s page
     * as specified by the given {@link LoadMoreOption}. Ensure that
     * {@link #isComplete()} is false before invoking this method.
     * 
     * @throws DistributionException
     * @throws IllegalArgumentException if the given modification key is invalid.
     */
    @Override
    public void loadMore(ModificationKey modificationKey, LoadMoreOption option) throws DistributionException {
        // Only the holder of the current modification key may load pages.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        // Load the chunks using the specified direction
        String url;
        // Only NEXT reads the next link; PREV and any other option read the previous one.
        if (option == LoadMoreOption.NEXT) {
            url = getNextPage();
        } else {
            url = getPrevPage();
        }
        
        // With no link in that direction the call does nothing.
        if (url != null) {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", 
                    option, _collection == null ? null : _collection.getName());
            EntitlementHelper.TokenResponse tokenResponse = null;
            try {
                // The stored link is turned into a full delivery URL, and search collections
                // request the search element type instead of the view element type.
                url = _settingsService.createDeliveryUrl(url);
                String entityType = (_collection.isSearch() ? VersionedEntityMimeTypes.SEARCH_ELEMENTS : VersionedEntityMimeTypes.VIEW_ELEMENTS);
                tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, entityType);
                ResponseBody responseBody = tokenResponse.response.body();
                try {
                    // A non-success status becomes a BAD_RESPONSE error carrying the request URL
                    // and status code; the finally block closes the body in every case.
                    if (!tokenResponse.response.isSuccessful()) {
                        throw new DistributionException(
                                ViewerExceptionCode.BAD_RESPONSE, 
                                "There was a problem requesting a page from a paged collection", 
                                null, tokenResponse.requestUrl, tokenResponse.response.code());
                    }
                    handleUpdate(consumeDescriptor(_entityParser.parseElements(responseBody.byteStream()), option));
                } finally {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                }
            } catch (IOException e) {
                // Network and stream failures are converted to DistributionException by
                // ExceptionUtils.
                throw _exceptionUtils.convertIOException(e);
            } catch (EntityDeliveryServiceParserException e) {
                // Parse failures carry status -1, since the HTTP exchange itself succeeded.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
                        "EntityDeliveryServiceParserException when parsing a page from a paged collection", 
                        e, tokenResponse.requestUrl, -1);
            }
        } 
        
    }
    
    /**
     * Create a {@link PagedChunkUpdater} from the given {@link ElementsDescriptor}
     * and current data.
     * @param descriptor
     * @param loadOption
     * @return
     */
    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor descriptor, LoadMoreOption loadOption) {
        // Turns one page of descriptors into content entities and CollectionElements inserted into
        // this chunk, persists them, updates the page links, merges overlapping chunks and builds
        // the updater for handleUpdate.
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", 
                descriptor.elements.size(), loadOption);
        PagedChunkUpdater updater = new PagedChunkUpdater(this, loadOption);
        LinkedList<CollectionElement> collectionElementsToPersist = new LinkedList<CollectionElement>();
        ContentElement contentElement;
        List<ContentElement> contentElementsToPersist = new ArrayList<ContentElement>();
        Map<ContentElement, ContentDescriptor> elementToDescriptorMap = new HashMap<ContentElement, ContentDescriptor>();
        
        // Parse elements possibly adding new Articles/Collections/Banners/Dynamic Banners to database
        for (ContentDescriptor elementDescriptor : descriptor.elements) {
            // Descriptor types other than the four handled here leave contentElement null and are
            // skipped.
            contentElement = null;
            if (elementDescriptor instanceof ArticleDescriptor) {
                contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) elementDescriptor);
            } else if (elementDescriptor instanceof CollectionDescriptor) {
                Collection nestedCollection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) elementDescriptor);
                contentElement = nestedCollection;
                // Nested collections also have their unversioned reference updated through the
                // factory.
                _entityFactory.getAndUpdateUnversionedReference(contentElement);
            } else if (elementDescriptor instanceof BannerDescriptor) {
                contentElement = _entityFactory.getOrCreateBanner((BannerDescriptor) elementDescriptor);
            } else if (elementDescriptor instanceof DynamicBannerDescriptor) {
                contentElement = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) elementDescriptor);
            }
            
            // Filter out invalid elements
            if (contentElement == null ||
                elementDescriptor.links.get("cardTemplate") == null) {
                // cannot handle element without templates
                continue;
            }
            
            // Add the valid element
            contentElementsToPersist.add(contentElement);
            // The map is used later to find the card template name for each content element.
            elementToDescriptorMap.put(contentElement, elementDescriptor);
        }
        
        // Exit if no valid ContentElements were found in the descriptor
        if (contentElementsToPersist.isEmpty()) {
            // The updater returned here has no elementsAdded, so handleUpdate signals nothing, and
            // the page links are left unchanged.
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
            return updater;
        }
        
        // Create CollectionElements (join between element and collection)
        CollectionElement first = null, last = null;
        // This is the live element list; its first and last entries, taken before the insert,
        // later mark where the new elements start and end.
        LinkedList<CollectionElement> elementsAdded = getElements();
        if (elementsAdded == null || elementsAdded.isEmpty()) {
            // skip finding the first last elements
        } else {
            first = elementsAdded.getFirst();
            last = elementsAdded.getLast();
        }
        
        // Compute indices for CollectionElements
        int idx = 0;
        synchronized (_elementsLock) {
            // For PREV, existing indices shift up by the number of new elements: with indices 0..9
            // and 3 new elements they become 3..12, and the new ones take 0, 1 and 2. For other
            // options, new elements continue from the current size, for example 10, 11, 12.
            if (LoadMoreOption.PREV == loadOption) {
                // bump up the indices of the prev elements
                int delta = contentElementsToPersist.size();
                for (CollectionElement element : getElements()) {
                    element.setIndex(element.getIndex()+delta);
                }
                _databaseUtils.persistCollectionElementsInBatch(getElements());
            } else {
                // All other options, indices start after the last element
                idx = getElements().size();
            }
            
            // Create map from template name to card template
            Map<String, Entity> templateMap = new HashMap<String, Entity>();
            // Card templates are keyed by name; if two share a name, the later one wins.
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
                Entity cardTemplate = layoutTemplate.getCardTemplate();
                templateMap.put(cardTemplate.getName(), cardTemplate);
            }
            
            for (ContentElement content : contentElementsToPersist) {
                ContentDescriptor descriptorForContent = elementToDescriptorMap.get(content);
                // If no layout template has the named entity, cardTemplate is null and is passed
                // on as null.
                String cardName = (String) descriptorForContent.links.get("cardTemplate").otherData.get("entityName");
                Entity cardTemplate = templateMap.get(cardName);
                CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, content, _id,
                                                                                            idx, descriptorForContent.sortValue,
                                                                                            (CardTemplate) cardTemplate);
                // Inserting at idx keeps the descriptor order: PREV loads go to the front, and
                // other loads are appended.
                getElements().add(idx, collectionElement);
                idx++;
                collectionElementsToPersist.add(collectionElement);
            }
        }
        
        // Persist elements
        _databaseUtils.persistContentElementsInBatch(contentElementsToPersist);
        _databaseUtils.persistCollectionElementsInBatch(collectionElementsToPersist);
        
        
        // Update the nextPage/prevPage variables
        if (LoadMoreOption.NEXT == loadOption || LoadMoreOption.INIT == loadOption) {
            LinkDescriptor nextLink = (descriptor.links != null && descriptor.links.containsKey("next")) 
                    ? descriptor.links.get("next") 
                    : null;
            setNextPage(nextLink != null ? nextLink.href : null);
        }
        if (LoadMoreOption.PREV == loadOption || LoadMoreOption.INIT == loadOption) {
            LinkDescriptor prevLink = (descriptor.links != null && descriptor.links.containsKey("prev")) 
                    ? descriptor.links.get("prev") : null;
            setPrevPage(prevLink != null ? prevLink.href : null);
        }

        // The merge runs before persist so that the stored row reflects any merged state.
        _chunks.mergeChunkIfOverlapped(updater);
       
        try {
            // A failed persist is only logged; persist has cleared _persisted again, so a later
            // call retries the write.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
        }
        
        // Set elementsAdded for PagedChunkUpdater
        List<CollectionElement> elementsAddedList = elementsAdded;
        // For PREV, the old first element's shifted index equals the number of new elements, so an
        // old index 0 shifted to 3 gives subList(0, 3). Otherwise, an old last index of 9 gives
        // subList(10, size). If the chunk was empty before, the whole list counts as added. The
        // sublist is a view of the live list.
        if (LoadMoreOption.PREV == loadOption) {
            if (first != null) {
                elementsAddedList = elementsAdded.subList(0, first.getIndex());
            }
        } else {
            if (last != null) {
                elementsAddedList = elementsAdded.subList(last.getIndex()+1, elementsAdded.size());
            }
        }
        // Only when elements were added is the viewable list rebuilt and the updater given them.
        // Product ids of added nested collections are then prefetched on the background executor,
        // where an IOException is logged as a warning.
        if (elementsAddedList.size() > 0) {
            updateViewableElementsList();
            updater.elementsAdded = elementsAddedList;
            
            // Begin prefetching entitlements for products within any Collections that were added.
            final List<String> productIds = new ArrayList<String>();
            for (CollectionElement collectionElement : elementsAddedList) {
                ContentElement addedContentElement = collectionElement.getContentElement();
                if (addedContentElement instanceof Collection) {
                    productIds.addAll(addedContentElement.getProductIds());
                }
            }
            
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _entitlementService.prefetchEntitlements(productIds);
                    } catch (IOException e) {
                        DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
                    }
                }
            });
        }
        
        return updater;
    }
    
    /**
     * The operation and key methods forward to the delegate, which tracks the operation currently
     * changing this chunk.
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return _operationOwnerDelegate.validateKey(modificationKey);
    }
    
    @Override
    public String toString() {
        // Reads _elements directly, so printing a chunk never triggers a database load.
        return new StringBuilder()
            .append("[").append(PagedChunk.class.getSimpleName()).append(":").append(this.hashCode())
            .append(", collection=").append(_collection == null ? null : _collection.getName())
            .append(", id=").append(_id)
            .append(", size:").append(_elements.size())
            .append("]")
            .toString();
    }

    /**
     * Forwards the updater to the {@link IChunkList} to be committed to memory, and then signals any registered
     * listeners of the update.
     * @param updater
     */
    private void handleUpdate(PagedChunkUpdater updater) {
        // The chunk list commits the update before listeners are told about it.
        _chunks.handleUpdate(updater);

        // Dispatch ElementAddedSignal for everything added by the chunk
        if (LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null) {

            // if our added elements have just been loaded, dispatch
            // a change event so that anyone listening to this PagedChunk
            // knows that more data is available (or conversely, they are no
            // longer "loading")
            ChunkElementsAddedData data = new ChunkElementsAddedData(
                    this,
                    updater.elementsAdded,
                    (updater.loadOption == LoadMoreOption.PREV
                            ? ChunkElementsAddedData.LocationAdded.FRONT
                            : ChunkElementsAddedData.LocationAdded.BACK));

            // INIT loads never dispatch; PREV reports elements added at the front and every other
            // option at the back.
            _elementsAddedSignal.dispatch(data);
        }
    }
}
