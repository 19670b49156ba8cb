package com.adobe.dps.viewer.model;

import android.content.Context;

import com.adobe.dps.viewer.browseview.LayoutAlgorithm;
import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.Entitlement;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.LayoutCardTemplate;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dps.viewer.operation.refresh.CollectionRefreshOperation;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Model entity for a Collection of content elements, persisted with OrmLite.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {

    /** Locking object for the database. */
    public static final Object DATABASE_LOCK = new Object();

    // Fields stored in the database //

    /** Flag for if the user is allowed to pin this Collection. */
    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload = null;

    /** Whether to immediately enter the first article of a Collection or to stay on the
     * browse page. */
    public enum OpenTo {

        /** Will go directly into the first ContentView of the Collection when link is activated. */
        CONTENT_VIEW("contentView"),

        /** The default value, always opens at the browse page. */
        BROWSE_PAGE("browsePage");

        /** Value as found in JSON. */
        public final String parseValue;

        private OpenTo(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Returns an OpenTo value representing the string.
         *
         * @param value the string to parse
         * @return the OpenTo representation of value
         */
        public static OpenTo parse(String value) {
            // Unknown or null values log a warning and fall back to BROWSE_PAGE, so this method
            // never returns null.
            for (OpenTo openTo : OpenTo.values()) {
                if (openTo.parseValue.equals(value)) {
                    return openTo;
                }
            }

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", value);
            return BROWSE_PAGE;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return parseValue;
        }
    }

    /**
     * Default behavior when the Collection is first opened.
     */
    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    /**
     * Return default behavior when the Collection is first opened.
     */
    public OpenTo getOpenTo() {
        _readLock.lock();
        try {
            return _openTo;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Flag to enable/disable swipe navigation between cards.
     */
    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled = null;

    /**
     * Return flag to enable/disable swipe navigation between cards.
     */
    public boolean isHorizontalNavigationEnabled() {
        _readLock.lock();
        try {
            // Unboxes the stored Boolean. The descriptor constructor never leaves it null, because
            // a missing flag counts as enabled.
            return _isHorizontalNavigationEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    /** Where the reader is placed when the content is loaded again. */
    public static enum ReadingPosition {

        /** Reset- take user from ContentView to the start of the content. */
        RESET("reset"),

        /** Retain- take user to the same position they were before loading. */
        RETAIN("retain"),

        ;

        /** Value as found in JSON. */
        public final String parseValue;

        private ReadingPosition(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Returns a ReadingPosition value representing the string.
         *
         * @param value the string to parse
         * @return the ReadingPosition representation of value
         */
        public static ReadingPosition parse(String value) {
            // Unknown or null values fall back to RETAIN and are logged only at debug level, so
            // this method never returns null.
            for (ReadingPosition openTo : ReadingPosition.values()) {
                if (openTo.parseValue.equals(value)) {
                    return openTo;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", value);
            return RETAIN;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return parseValue;
        }
    }

    /**
     * Reset- take user from ContentView to the start of the content. Retain- take user to the same
     * position they were before loading.
     */
    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition = null;

    /**
     * Return Reset- take user from ContentView to the start of the content. Retain- take user to
     * the same position they were before loading.
     */
    public ReadingPosition getReadingPosition() {
        _readLock.lock();
        try {
            return _readingPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /** The current layout, which determines how the collection's elements are arranged visually. */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    /**
     * {@code true} if {@link #_layout} has been queried from the DB.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /** Determines the current arrangement of cards on the Collection grid. */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    /** The object used to lock access to the card matrix. */
    private Object _matrixLock = new Object();

    /** The href of the findElement link. */
    @DatabaseField(columnName = "findElementHref")
    private String _findElementHref = null;

    /** The background image shown behind the Collection's elements. */
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref = null;

    /** Number of times the collection has been opened. */
    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;

    /** Represents the descriptor link to the layout. */
    private LinkDescriptor _layoutLink;

    /** Represents the descriptor of the elements. */
    private ElementsDescriptor _elementsDescriptor;

    /** Represents the descriptor of the layout. */
    private LayoutDescriptor _layoutDescriptor;

    /** Whether this Collection holds search results. */
    private boolean _isSearch = false;

    /** The keyword used in the search Collection. */
    private String _searchKeyword = null;

    // Handlers //

    /** Handler for the event "elementsAdded" on the leading chunk. */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;

    /** Handler for the event "chunkMerged" on the chunk list. */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

    /** Handler for the event when the layout's cellsPerRow is changed */
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changes) {
            for (PropertyChange<Layout> change : changes) {
                if ("cellsPerRow".equals(change.getPropertyName())) {
                    // Dropping the matrix forces the next getMatrix or initializeMatrix call to
                    // rebuild it with the new cellsPerRow.
                    _matrix = null;
                }
            }
        }
    };

    /** Handler for the event when the layout's invalidate fires. */
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void event) {
            // Any invalidation of the layout discards the current card arrangement; it is rebuilt
            // lazily on next access.
            _matrix = null;
        }
    };

    /** Map of restrictedCollectionMap for the products. **/
    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String> _restrictedContentMetadataMap = null;

    @DatabaseField(columnName = "isIssue")
    protected Boolean _isIssue = null;

    /** DAO for Collection. */
    static Dao<Collection, String> _dao;

    /**
     * Static getter for the database access object.
     *
     * @return a database access object for accessing Collections
     * @throws SQLException if a database error occurs
     */
    public static Dao<Collection, String> getDao() throws SQLException {
        // The DAO is created on first use and then reused. _persistenceManager must already have
        // been set by static injection.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        }
        return _dao;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    static PersistenceManager _persistenceManager;

    // No-arg constructor for OrmLite and injection
    public Collection() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    /**
     * Constructs a new Collection using a descriptor.
     *
     * @param descriptor descriptor to create Collection from
     */
    public Collection(CollectionDescriptor descriptor) {
        super(descriptor);

        _isSearch = PrimitiveUtils.safeAssign(descriptor.isSearch);
        _searchKeyword = descriptor.searchKeyword;
        _allowDownload = descriptor.allowDownload;

        _openTo = OpenTo.parse(descriptor.openTo);
        _readingPosition = ReadingPosition.parse(descriptor.readingPosition);

        // A missing flag counts as enabled; only an explicit false disables swipe navigation.
        _isHorizontalNavigationEnabled = descriptor.horizontalNavigation == null
                || descriptor.horizontalNavigation;

        // The layout comes from the descriptor here, so getLayout must not replace it with a
        // database query.
        _hasLoadedLayout.set(true);

        _layoutDescriptor = descriptor.layout;

        // Keep the elements descriptor for postConstruct
        if (descriptor.elements != null) {
            // Held until postConstruct, which builds the leading paged chunk from it.
            _elementsDescriptor = descriptor.elements;
        }

        Map<String, LinkDescriptor> links = descriptor.links;
        if (links != null) {
            if (links.containsKey("findElement")) {
                _findElementHref = links.get("findElement").href;
            }

            if (links.containsKey("background")) {
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));
            }

            if (links.containsKey("layout")) {
                _layoutLink = links.get("layout");
            }

            // fall back to the browse page link for the latest version href
            if (_latestVersionHref == null && descriptor.links.containsKey("browsePage")) {
                _latestVersionHref = descriptor.links.get("browsePage").href;
            }
        }

        _restrictedContentMetadataMap = descriptor.restrictedCollectionMap;

    }

    /**
     * Performs post-constructor functions.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        // Registers this instance in the DAO's object cache under its id. A failure is only
        // logged, and construction continues.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class,
                    getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Replaces any chunk list created earlier by getChunks.
        _chunks = _entityFactory.createCollectionChunks(this);

        if (_layout == null) {
            // resolve the Layout from the embedded descriptor, or else from the layout link
            if (_layoutDescriptor != null && !_layoutDescriptor.isShell) {
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
            } else if (_layoutLink != null) {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
            }
        }

        // The chunk is filled before the handlers are registered below. These initial elements
        // therefore reach the matrix only through initializeMatrix reading the chunk, not through
        // elementsAdded.
        if (_elementsDescriptor != null && _elementsDescriptor.elements != null) {
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        createElementAddedSignal();
    }

    // Signals and Handlers //

    /**
     * Registers the elementsAdded handler on the leading chunk and the chunkMerged handler on the
     * chunk list, if they are not registered yet. Shells register nothing.
     */
    protected void createElementAddedSignal() {
        // The null checks make repeated calls register each handler at most once; initializeMatrix
        // calls this every time.
        if (!isShell()) {
            if (_elementsAddedHandler == null && getLeadingChunk() != null) {
                _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
                    @Override
                    public void onDispatch(ChunkElementsAddedData event) {
                        loadCardsIntoMatrix(event);
                    }
                };
                getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
            }

            if (_chunkMergedHandler == null && getChunks() != null) {
                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {

                    @Override
                    public void onDispatch(PropertyChange<IChunkList> event) {
                        updateElementsAddedSignalToNewChunk(event);
                    }
                };
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey,
                                                       Object source, EntityDescriptor descriptor, boolean silent) {
        // Any other descriptor type is rejected before the write lock is taken.
        if (!(descriptor instanceof CollectionDescriptor)) {
            throw new IllegalArgumentException(
                    "You must provide an CollectionDescriptor to update a Collection");
        }

        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;

        // The superclass update runs under the write lock. Its change list is extended below with
        // Collection-specific changes.
        _writeLock.lock();
        List<PropertyChange<Collection>> changes;
        try {
            changes = super.updateWith(modificationKey, source, descriptor, silent);
        } catch (final RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }
        try {
            if (collectionDescriptor.openTo != null) {
                OpenTo openTo = OpenTo.parse(collectionDescriptor.openTo);
                if (openTo != null && !openTo.equals(_openTo)) {
                    changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, openTo,
                            source));
                    _openTo = openTo;
                }
            }

            if (collectionDescriptor.allowDownload != null
                    && _allowDownload != collectionDescriptor.allowDownload) {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload,
                        collectionDescriptor.allowDownload, source));
                _allowDownload = collectionDescriptor.allowDownload;
            }

            if (collectionDescriptor.horizontalNavigation != null) {
                boolean horizontalNavigation = collectionDescriptor.horizontalNavigation;
                if (horizontalNavigation != _isHorizontalNavigationEnabled) {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation",
                            _isHorizontalNavigationEnabled, horizontalNavigation, source));
                    _isHorizontalNavigationEnabled = horizontalNavigation;
                }
            }

            if (collectionDescriptor.readingPosition != null) {
                ReadingPosition readingPosition = ReadingPosition
                        .parse(collectionDescriptor.readingPosition);
                if (readingPosition != null && !readingPosition.equals(_readingPosition)) {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition",
                            _readingPosition, readingPosition, source));
                    _readingPosition = readingPosition;
                }
            }

            if (collectionDescriptor.layout != null) {

                Layout layout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
                if (layout != null && !layout.equals(_layout)) {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, layout,
                            source));
                    _layout = layout;
                }
            }

            // New elements from the descriptor become a new paged chunk in the existing chunk
            // list. The write lock is let go meanwhile: making the chunk writes its elements to the
            // database, and a collection among them that is being updated at the same time holds
            // its own write lock while it writes too, so keeping ours could deadlock.
            if (collectionDescriptor.elements != null) {
                _writeLock.unlock();
                try {
                    _chunks.createPagedChunk(collectionDescriptor.elements);
                } finally {
                    _writeLock.lock();
                }
                changes.add(new PropertyChange<Collection>(this, "chunks", null, _chunks, source));
            }

            // Update the link fields with new Link values if applicable
            if (collectionDescriptor.links != null) {
                Map<String, LinkDescriptor> links = collectionDescriptor.links;

                if (links.containsKey("findElement")) {
                    String findElementHref = links.get("findElement").href;
                    if (!findElementHref.equals(_findElementHref)) {
                        changes.add(new PropertyChange<Collection>(this, "findElementHref",
                                _findElementHref, findElementHref, source));
                        _findElementHref = findElementHref;
                    }
                }

                if (links.containsKey("background")) {
                    DynamicSizedImageHref backgroundHref = new DynamicSizedImageHref(
                            links.get("background"));
                    if (!backgroundHref.equals(_backgroundHref)) {
                        changes.add(new PropertyChange<Collection>(this, "backgroundHref",
                                _backgroundHref, backgroundHref, source));
                        _backgroundHref = backgroundHref;
                    }
                }
            }

            // resolve the Layout from the embedded descriptor, or else from the layout link
            LayoutDescriptor newLayoutDescriptor = null;
            if (collectionDescriptor.layout != null) {
                newLayoutDescriptor = collectionDescriptor.layout;
            } else if (collectionDescriptor.links != null
                    && collectionDescriptor.links.containsKey("layout")) {
                LinkDescriptor newLayoutLink = collectionDescriptor.links.get("layout");
                newLayoutDescriptor = _entityParser.linkToLayoutDescriptor(newLayoutLink);
            }

            if (newLayoutDescriptor != null) {
                Layout layout = _entityFactory.getOrCreateLayout(newLayoutDescriptor);
                if (layout != _layout) {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, layout,
                            source));
                    _layout = layout;
                }
            }

            // Any change, including one from the superclass, marks the entity for persisting. It
            // also builds the matrix if none exists yet.
            if (!changes.isEmpty()) {
                // mark as needing to be persisted
                _persisted.set(false);

                if (_matrix == null) {
                    initializeMatrix();
                }
            }

            // A silent update still applies and returns the changes but dispatches no signal.
            if (!silent) {
                _changedSignal.dispatch(changes);
            }

        } finally {
            _writeLock.unlock();
        }
        return changes;
    }

    // Operations //

    /** {@inheritDoc} */
    @Override
    public EntityRefreshOperation refresh() {
        // Under _refreshLock at most one refresh is started at a time; a running
        // CollectionRefreshOperation is returned instead of starting another. Search collections
        // get the search variant.
        synchronized (_refreshLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof CollectionRefreshOperation) {
                return (CollectionRefreshOperation) op;
            } else {
                CollectionRefreshOperation refresh;
                if (isSearch()) {
                    refresh = _operationFactory.createSearchRefreshOperation(this);
                } else {
                    refresh = _operationFactory.createCollectionRefreshOperation(this);
                }
                try {
                    refresh.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // a freshly created operation is not expected to be started already
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                return refresh;
            }
        }
    }

    /**
     * Returns the leading PagedChunk of the chunk list.
     *
     * @return the leading PagedChunk
     */
    public ISignalingPagedChunk getLeadingChunk() {
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Initializes the Collection's CardMatrix, creating it if necessary and loading in the
     * Collection's leading chunk's CollectionElements. If a CardMatrix already exists, nothing is
     * done.
     */
    public void initializeMatrix() {
        // Locking on _matrixLock keeps two threads from both building a matrix.
        synchronized (_matrixLock) {
            if (_matrix != null) {
                // it's already initialized so we don't need to load the cards or anything fancy
                return;
            }

            ISignalingPagedChunk chunk = getLeadingChunk();

            // Without a leading chunk or a layout, no matrix is built and _matrix stays null.
            // Later callers will try again.
            if (chunk != null && getLayout() != null) {
                // _matrix is assigned before loadCardsIntoMatrix runs, so that method's null check
                // does not call back into this one.
                _matrix = new CardMatrix(getLayout().getCellsPerRow());
                LinkedList<CollectionElement> elements = chunk.getElements();
                if (elements != null) {
                    // BACK makes the existing elements append to the empty matrix instead of
                    // clearing it.
                    loadCardsIntoMatrix(
                            new ChunkElementsAddedData(chunk, elements, ChunkElementsAddedData.LocationAdded.BACK));
                }
                _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
            }

            // Runs even when no matrix was built, so the handlers attach as soon as a leading
            // chunk exists.
            createElementAddedSignal();
        }
    }

    /**
     * Creates a CollectionDescriptor from an input stream.
     *
     * @param inputStream input stream to create descriptor from
     * @return CollectionDescriptor built from the input stream
     * @throws EntityDeliveryServiceParserException if there is an error parsing the JSON
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {

        return _entityParser.parseCollection(inputStream);
    }

    /**
     * Starts an operation that loads more elements into a paged chunk, unless one is already
     * running.
     *
     * @param pagedChunk a paged chunk to load more elements into
     * @param loadOption the load option
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunk,
                                                                ISignalingPagedChunk.LoadMoreOption loadOption) {
        // A running load-more operation is returned as is, and the given chunk and option are
        // ignored for that call.
        Operation<?> op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadMoreElementsOperation) {
            DpsLog.d(DpsLogCategory.CHUNKS,
                    "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
            return (CollectionLoadMoreElementsOperation) op;
        } else {
            CollectionLoadMoreElementsOperation collectionLoadMoreElementsOperation = _operationFactory
                    .createCollectionLoadMoreElementsOperation(pagedChunk, loadOption);
            // The factory may return null, in which case nothing is started and null is returned.
            if (collectionLoadMoreElementsOperation != null) {
                try {
                    collectionLoadMoreElementsOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // a freshly created operation is not expected to be started already
                    DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
                }
            }
            return collectionLoadMoreElementsOperation;
        }
    }

    /**
     * When you merge chunks we need to update the listener off the new one
     */
    private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> chunkMergedEvent) {
        if (_elementsAddedHandler == null) {
            // No elementsAdded handler exists yet; register it on the current leading chunk and
            // rebuild the matrix from that chunk if the merge produced it.
            createElementAddedSignal();
            ISignalingPagedChunk leadingChunk = getLeadingChunk();
            if (leadingChunk != null && leadingChunk == (ISignalingPagedChunk) chunkMergedEvent.getNewValue()) {
                loadCardsIntoMatrix(new ChunkElementsAddedData(leadingChunk, leadingChunk.getElements(),
                        ChunkElementsAddedData.LocationAdded.FRONT));
            }
            return;
        }
        synchronized (_elementsAddedHandler) {
            ISignalingPagedChunk loadedChunk = (ISignalingPagedChunk) chunkMergedEvent.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) chunkMergedEvent.getNewValue();
            ISignalingPagedChunk leadingChunk = getLeadingChunk();

            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", loadedChunk, newChunk, leadingChunk);

            // The handler moves only when the merge produced the current leading chunk. Merges
            // into any other chunk are ignored.
            if (newChunk == leadingChunk) {
                newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                loadedChunk.getElementsAddedSignal().remove(_elementsAddedHandler);

                // FRONT clears the matrix and rebuilds it from all elements of the merged chunk.
                loadCardsIntoMatrix(
                        new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT));
            }
        }

    }

    /**
     * Adds elements to the CollectionElements.
     *
     * @param addedData an object holding data on the values being added
     */
    private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {

        // Building the matrix here may leave it null when there is no leading chunk or layout.
        if (_matrix == null) {
            initializeMatrix();
            if (_matrix == null) {
                return;
            }
        }

        synchronized (_matrix) {

            // Only the leading chunk feeds the matrix; additions to other chunks are ignored.
            if (addedData.chunk != getLeadingChunk()) {
                return;
            }

            // Example: a chunk of 10 elements with 10 cards already placed is skipped. A chunk of
            // 12 elements with 10 cards placed is processed.
            if (addedData.chunk.getElements().size() <= _matrix.getCount()) {
                DpsLog.w(DpsLogCategory.CHUNKS,
                        "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",
                        getName());
                return;
            }

            // create list to build cards
            List<CollectionElement> elements;

            // if prepend, then rebuild the list from scratch
            if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
                _matrix.clear();
                elements = addedData.chunk.getElements();
            } else {
                elements = addedData.elementsAdded;
            }

            List<Card> cards = new ArrayList<Card>();
            for (CollectionElement element : elements) {
                boolean permitted = true;
                ContentElement contentElement = element.getContentElement();

                Collection collection = element.getCollection();
                Layout layout = (collection != null) ? collection.getLayout() : null;

                CardTemplate cardTemplate = element.getCardTemplate();

                // Articles are filtered only by hideFromBrowsePage, and never filtered in a search
                // Collection. Every other element needs a card template that its own collection's
                // layout contains.
                if (contentElement instanceof Article) {
                    // hide from the browse page when hideFromBrowsePage is set, but show in search
                    permitted = isSearch() || !((Article) contentElement).hideFromBrowsePage();
                } else {
                    if (cardTemplate == null || layout == null || !layout.hasTemplate(cardTemplate)) {
                        // The card should be hidden: its layout lacks a usable card template.
                        permitted = false;
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                                "Hiding item from BrowseView because of content problems: %s",
                                contentElement);
                    }
                }

                if (permitted) {
                    cards.add(new Card(element));
                }
            }

            DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",
                    cards.size(), getName());

            // An empty card list leaves the matrix untouched and triggers no persist.
            if (cards.size() > 0) {
                LayoutAlgorithm.apply(_matrix, cards, null);
                // The new arrangement is persisted in the background after being marked dirty.
                _persisted.set(false);

                backgroundPersist();
            }
        }
    }

    /**
     * Create a CollectionLoadElementsOperation to load more elements into this Collection.
     *
     * @param collection the Collection to load elements into
     * @param target the LoadAtTarget where the Collection should be loaded to
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget target) {
        Operation<?> op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadElementsOperation) {
            DpsLog.d(DpsLogCategory.MODEL,
                    "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            return (CollectionLoadElementsOperation) op;
        } else {
            CollectionLoadElementsOperation collectionLoadElementsOperation = _operationFactory
                    .createCollectionLoadElementsOperation(collection, target);
            if (collectionLoadElementsOperation != null) {
                try {
                    collectionLoadElementsOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // a freshly created operation is not expected to be started already
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }

            return collectionLoadElementsOperation;
        }
    }

    /**
     * Load more elements synchronously.
     *
     * @param target the LoadAtTarget pointing to a URI to load more elements at
     * @throws Throwable when there are connection or parsing issues
     */
    public void loadAtSync(LoadAtTarget target) throws Throwable {
        // Runs on the caller's thread and propagates any load failure.
        getChunks().loadAt(target);
    }

    /**
     * Uses this list for the leading chunk for this Collection.
     *
     * @param collectionElements A list of the inital CollectionElements for this Collection
     */
    public void setSideloadedCollectionElements(List<CollectionElement> collectionElements) {
        // Replaces any existing chunk list with a new one whose leading chunk holds only these
        // elements.
        _chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(collectionElements);
    }


    // Getters //

    /** Object managing all chunks of CollectionElements for this Collection. See also {@link #getChunks()} */
    private CollectionChunks _chunks;

    /** Map storing various filtered collections indexed by user visibility hash. */
    private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();

    @Inject
    EntityFactory _entityFactory;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    EntitlementService _entitlementService;

    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // Created lazily, so callers never get null here.
            if (_chunks == null) {
                _chunks = _entityFactory.createCollectionChunks(this);
            }
            return _chunks;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the current CardMatrix. If no matrix exists, a new one is created and loaded with
     * any existing CollectionElements.
     *
     * @return the current CardMatrix
     */
    public CardMatrix getMatrix() {
        _readLock.lock();
        try {
            // This may still return null when there is no leading chunk or layout yet.
            if (_matrix == null) {
                initializeMatrix();
            }
            return _matrix;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets whether the collection can be pinned locally.
     *
     * @return true if the collection can be pinned locally; false otherwise
     */
    public boolean isPinnable() {
        _readLock.lock();
        try {
            // A missing flag counts as not pinnable.
            return _allowDownload != null && _allowDownload;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the default href of the background image, if it exists.
     *
     * @return the href of the background picture
     */
    public String getBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref != null ? _backgroundHref.getDefaultHref() : null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the href of the findElement link, if it exists.
     *
     * @return the findElement href
     */
    public String getFindElementHref() {
        _readLock.lock();
        try {
            return _findElementHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the dynamically sized background image href, if it exists.
     *
     * @return the background image href
     */
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the Layout, loading it from the database on first access.
     */
    public Layout getLayout() {

        // Only the first caller queries the database; others wait until it finishes. Descriptor-built
        // collections skip this because the constructor already set the flag.
        if (!_hasLoadedLayout.get()) {
            synchronized (_hasLoadedLayout) {
                if (!_hasLoadedLayout.get() && _layout != null) {

                    try {
                        synchronized (Layout.DATABASE_LOCK) {
                            // The persisted foreign field holds only the layout's id, so it is replaced by
                            // the full row.
                            _layout = Layout.getDao().queryForId(_layout.getId());
                        }
                        // The matrix-invalidation handlers are attached to the layout only on this path.
                        _layout.getChangedSignal().add(_layoutChangeHandler);
                        _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                    }
                }
                _hasLoadedLayout.set(true);
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Check whether it is just a normal Collection or an issue.
     *
     * @return {@code true} if the Collection is an issue
     */
    public boolean isIssue() {
        _readLock.lock();
        try {
            // A missing flag counts as not an issue.
            return _isIssue == null ? false : _isIssue;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Checks whether the Collection's cards have been distilled for the given device dimensions.
     *
     * @param context The current application context
     * @return {@code true} if the cards have been distilled, {@code false} otherwise
     */
    public boolean isDistilled(Context context) {

        // Shells, collections without a matrix, and collections without a usable layout are never
        // reported as distilled.
        if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell()) {
            // shells do not use distillation, nor do collections that have no layout or that have no
            // matrix
            return false;
        }

        // Every card template of the layout must be distilled for the current usable screen size.
        // A layout with no templates counts as distilled.
        for (LayoutCardTemplate layoutCardTemplate : getLayout().getCardTemplates()) {

            if (!layoutCardTemplate.getCardTemplate().hasDistilled(_matrix,
                    _deviceUtils.getUsableScreenDimensions(context))) {
                // a template has not been distilled yet
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the Collection is Search Collection.
     *
     * @return {@code true} if the Collection is a Search Collection
     */
    public boolean isSearch() {
        return _isSearch;
    }

    /**
     * Return the search term.
     *
     * @return the search keyword, or {@code null} if none was given
     */
    public String getSearchKeyword() {
        return _searchKeyword;
    }

    /**
     * Gets the restricted metadata for this collection.
     *
     * @return the restricted metadata for this collection
     */
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _restrictedContentMetadataMap;
    }

    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /** {@inheritDoc} */
    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Increment the number of times the Collection has been opened.
     *
     * @return the new open count
     */
    public int incrementViewCount() {
        _writeLock.lock();
        try {
            _openCount += 1;
            return _openCount;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Check if a filtered Collection with this hash exists.
     *
     * @param visibilityHash userSlice hash
     * @return {@code true} if contains a filtered Collections with the specific hash
     */
    public boolean hasFilteredCollection(String visibilityHash) {
        _readLock.lock();
        try {
            return _filteredCollection
                    .containsKey((visibilityHash == null) ? "NO_HASH" : visibilityHash);
        } finally {
            _readLock.unlock();
        }
    }

    // Filtered collection //

    /**
     * Will retrieve a {@link FilteredCollection} that is already hydrated or create a new instance
     * based off of the filteredCollectionId.
     *
     * @param filteredCollectionId id for a FilteredCollectionData object
     * @return the filtered collection, or {@code null} if no FilteredCollectionData was found
     */
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        _readLock.lock();
        try {
            FilteredCollectionData filteredCollectionData = null;
            // A null id, a missing row, or a failed query all yield null.
            if (filteredCollectionId != null) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(filteredCollectionId);
                    } catch (SQLException e1) {
                        DpsLog.e(DpsLogCategory.DATABASE, e1,
                                "Unable to load FilteredCollectionData from database");
                    }
                }
            }
            return (filteredCollectionData != null) ? getOrCreateFilteredCollection(filteredCollectionData) : null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Will retrieve a {@link FilteredCollection} that is already hydrated or create a new instance
     * based off of the collection descriptor needed to hydrate the filtered collection.
     *
     * @param collectionDescriptor needed to hydrate the filtered collection and provide more
     *            information in the {@link FilteredCollectionData} to hydrate the model
     * @return a filtered collection hydrated with information from the descriptor
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        _readLock.lock();
        try {
            return (collectionDescriptor != null)
                    ? getOrCreateFilteredCollection(_entityFactory.getOrCreateFilteredCollectionData(collectionDescriptor))
                    : null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Will retrieve a FilteredCollection that is already hydrated or create a new instance based
     * off of the visibility hash. Will store off new object in map if hash does not exist
     *
     * @param filteredCollectionData contains all the data about the filtered collection to be used to
     *            hydrate the model
     * @return Hydrated Filtered Collection
     */
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData) {
        _readLock.lock();
        FilteredCollection filteredCollection = null;
        try {
            synchronized (_filteredCollection) {

                // Null data or a null hash share the "NO_HASH" key.
                String visibilityHash = (filteredCollectionData != null && filteredCollectionData.getVisibilityHash() != null) ? filteredCollectionData.getVisibilityHash() : "NO_HASH";
                filteredCollection = _filteredCollection.get(visibilityHash);

                // The first FilteredCollection created for a hash is kept. Later data with the
                // same hash gets that cached instance back.
                if (filteredCollection != null) {
                    return filteredCollection;
                }

                filteredCollection = _entityFactory.createFilteredCollection(this, filteredCollectionData);
                _filteredCollection.put(visibilityHash, filteredCollection);
                return filteredCollection;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Search Collections are not persisted.
     */
    @Override
    public void persist() throws SQLException {
        // Search Collections are never written to the database; every other Collection persists
        // through the superclass.
        if (!isSearch()) {
            super.persist();
        }
    }

    /**
     * Returns the existing entitlement for this Collection's products, if it is an entitlement.
     */
    public Entitlement getEntitlement() {
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
        // An existing record that is not an entitlement is treated as none.
        if (null != entitlement && entitlement.isEntitlement()) {
            return entitlement;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return "Collection";
    }

    /**
     * Returns a collection's id from a filtered collection's id
     *
     * @param filteredCollectionId the filtered collection's id
     * @return the collection's id
     */
    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId) {
        // A null id yields null instead of failing the split.
        if (filteredCollectionId == null) {
            return null;
        }

        // format: FilteredCollection::::<collection selfHref>::::<hash>

        return "Collection::::" + filteredCollectionId.split("::::")[1];
    }
}
