/*
 * Keeps the list of paged chunks for one collection, ordered by the sort value of each chunk's
 * first element. It loads that list lazily from the database, inserts new chunks in order and
 * merges neighbors whose sort ranges overlap. New chunks come from loadAt, which reuses a held
 * chunk or builds and persists a one-element chunk from a find-element request, a get-entity
 * request or the local cache. mergeChunkIfOverlapped splices overlapping neighbors into the
 * updated chunk and records them in the PagedChunkUpdater; handleUpdate then signals each merge,
 * drops the absorbed chunk and unpersists it. Reads and writes of the list are guarded by
 * _chunksLock, and three signals report additions, removals and merges.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.collectionview.controller.LoadAt;
import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ExceptionUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the chunks of a collection, sorted by the sort value of their first element.
 */
public class CollectionChunks implements Serializable, IChunkList {

    /**
     * Filled by member injection after construction. The constructor never touches these fields,
     * but createPagedChunk, loadAt and the merge methods need them set before they run.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    ExceptionUtils _exceptionUtils;

    @Inject
    CollectionDependencyHelper _helper;

    /**
     * Shared by all instances and set by static injection. The constructor calls it, so it must be
     * set before the first instance is created, or construction throws NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 1L;

    /**
     * The id of the collection - this is what gets serialized instead of the collection itself.
     */
    private String _collectionId = null;
    /**
     * Cached collection. getCollection queries it again by _collectionId whenever it is null, for
     * example after deserialization.
     */
    private Collection _collection = null;

    /**
     * Ordered by the first element's sort value compared as plain strings, so "10" sorts before
     * "9".
     */
    private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
    /**
     * Guards each read and write of _chunks. The monitor is reentrant, so addChunkSorted can run
     * inside mergeChunkIfOverlapped, which already holds it.
     */
    private final Object _chunksLock = new Object();
    /**
     * Flipped to true when the first access starts loading chunks from the database. It also
     * serves as the monitor for that load, so concurrent first callers wait until the load
     * finishes.
     */
    private final AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);


    /**
     * Dispatched once for each absorbed chunk in handleUpdate, carrying both the absorbed chunk
     * and the surviving chunk.
     */
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    /**
     * entry must be non-null because its id is read immediately. Only that id survives
     * serialization.
     */
    public CollectionChunks(final Collection entry) {
        super();
        // Each signal is created from the static factory, so static injection has to have happened
        // before this line runs.
        _chunkMergedSignal = _signalFactory.createSignal();
        _chunkAddedSignal = _signalFactory.createSignal();
        _chunkRemovedSignal = _signalFactory.createSignal();
        _collection = entry;
        _collectionId = _collection.getId();
    }

    /**
     * Builds a chunk through the factory, inserts it in sorted position and fires the chunk-added
     * signal. The chunk is not persisted here.
     */
    public PagedChunk createPagedChunk(final ElementsDescriptor descriptor) {
        final PagedChunk pagedChunk = _entityFactory.createSignalingChunk(this, descriptor);
        addChunkSorted(pagedChunk);
        return pagedChunk;
    }

    public PagedChunk createPagedChunk(final List<CollectionElement> elements) {
        final PagedChunk pagedChunk = _entityFactory.createSignalingChunk(this, elements);
        addChunkSorted(pagedChunk);
        return pagedChunk;
    }

    /**
     * Returns the live list, loading it from the database on the first call only. The locks are
     * taken in a fixed order: _hasLoadedChunks, then PagedChunk.DATABASE_LOCK, then _chunksLock
     * inside addChunkSorted.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {
        synchronized (_hasLoadedChunks) {
            // getAndSet flips the flag before the query runs. A failed query is therefore logged
            // once and not retried for this instance, which keeps an empty list.
            if (!_hasLoadedChunks.getAndSet(true)) {
                final Collection collection = this.getCollection();
                synchronized (PagedChunk.DATABASE_LOCK) {
                    try {
                        // Rows come back ordered by id, but each one is then placed by sort value,
                        // so the final order does not follow the ids.
                        final Where<PagedChunk, String> where = PagedChunk.getDao().queryBuilder().orderBy("id", true).where();
                        where.eq("collectionId", collection);
                        final List<PagedChunk> chunks = where.query();
                        if (chunks != null) {
                            for (final PagedChunk chunk : chunks) {
                                // Passes _chunks directly instead of going through
                                // getChunksInternal, since this is the load itself. Each loaded
                                // chunk also fires the chunk-added signal.
                                addChunkSorted(chunk, _chunks);
                            }
                        }
                    }
                    catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }
        }
        // Returned without holding _chunksLock, so every caller locks before iterating it.
        return _chunks;
    }

    /**
     * Returns a copy of the chunk list.
     */
    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // The copy is taken under the lock, so callers can iterate it while other threads add or
        // merge chunks.
        final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock) {
            return new ArrayList<ISignalingPagedChunk>(chunks);
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock) {
            for (final ISignalingPagedChunk chunk : chunks) {
                // The leading chunk is the first one, in sort order, that has no previous page.
                // The method returns null when every chunk has one or the list is empty.
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
        }
        return null;
    }

    public Collection getCollection() {
        if (_collection == null) {
            synchronized (Collection.DATABASE_LOCK) {
                // Checked a second time inside the lock, so two threads that both saw null do not
                // both query the database.
                if (_collection == null) {
                    try {
                        _collection = Collection.getDao().queryForId( _collectionId );
                    }
                    catch ( SQLException e ) {
                        // On failure _collection stays null, so the next call queries the database
                        // again.
                        DpsLog.e( DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId );
                    }
                }
            }
        }
        return _collection;
    }

    /**
     * Dispatches on the load type. Any type other than the three handled leaves the result null.
     */
    @Override
    public ISignalingPagedChunk loadAt( LoadAtTarget target ) throws Throwable {
        ISignalingPagedChunk chunk = null;

        // Chunks already held are searched before any request is made. A find-element request is
        // sent only when no element matches, and its result becomes a new chunk.
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT==target.type) {
            chunk = this.findChunk(target.target);

            if (chunk == null) {
                final EntityType type = EntityType.parse(target.target.type.name);
                final ElementsDescriptor elementsDescriptor =
                        this.findElement(_httpUtils.createFindElementHref(this.getCollection(), type, target.target.name), this.getCollection());
                // A null descriptor yields a null chunk rather than an exception.
                chunk = elementsDescriptor == null ? null : this.createPagedChunk(elementsDescriptor);
            }
            
        } else if( LoadAt.Type.LOAD_VIA_GET_ENTITY==target.type) {
            final EntityType type = EntityType.parse(target.target.type.name);
            // The segment name from settings goes into the get-entity href, so the entity is
            // requested for the current segment.
            final String segmentName = _settingsService.getSegmentName();
            ContentDescriptor entity = this.getEntity( _httpUtils.createGetEntityHref( type, target.target.name, segmentName ), target );
            chunk = entity == null ? null :this.createPagedChunk(entity);
            
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE==target.type) {
            // The local-cache path throws NOT_FOUND instead of returning null when the content is
            // missing.
            chunk = this.loadFromLocalCache(target);
        }
        return chunk;
    }

    /**
     * Iterate through the list of chunks.<br>
     * If the specified chunk has a neighbor that intersects it, merge the intersecting chunk into it.
     */
    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater update) {
        // Finds the neighbors of the updated chunk, then merges each neighbor whose sort range
        // overlaps it. The previous side is checked only for PREV and INIT, and the next side only
        // for NEXT and INIT. The whole pass runs under _chunksLock.
        ISignalingPagedChunk thisChunk = update.thisChunk;
        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk nextChunk = null;

        synchronized (_chunksLock) {

            // The first walk records the chunk before thisChunk and the chunk right after it, if
            // thisChunk is already in the list.
            final ListIterator<ISignalingPagedChunk> iterator = this._chunks.listIterator();

            boolean found = false;
            ISignalingPagedChunk priorChunk = null;
            ISignalingPagedChunk curChunk = null;
            ISignalingPagedChunk followingChunk = null;

            while( iterator.hasNext() ) {
                priorChunk = curChunk;
                curChunk = iterator.next();
                if( curChunk==thisChunk ) {
                    found = true;
                    if( iterator.hasNext() ) {
                        followingChunk = iterator.next();
                    }
                    break;
                }
            }

            // On init, determine the prev and next chunks from the sorted position of the chunk:
            if (ISignalingPagedChunk.LoadMoreOption.INIT == update.loadOption) {
                if( found ) {
                    // If the chunk is already found, remove it, and then insert it again:
                    this._chunks.remove(thisChunk);
                    addChunkSorted(thisChunk);

                    // This second walk does not reset priorChunk and curChunk before it starts.
                    final ListIterator<ISignalingPagedChunk> it2 = this._chunks.listIterator();
                    while( it2.hasNext() ) {
                        priorChunk = curChunk;
                        curChunk = it2.next();
                        if( curChunk==thisChunk ) {
                            followingChunk = null;
                            if( it2.hasNext() ) {
                                followingChunk = it2.next();
                            }
                            break;
                        }
                    }

                } else {
                    // thisChunk must have at least one element, because getFirst on an empty list
                    // throws NoSuchElementException.
                    final LinkedList<CollectionElement> elements = thisChunk.getElements();

                    final String firstSortValue = elements.getFirst().getSortValue();
                    final ListIterator<ISignalingPagedChunk> it2 = this._chunks.listIterator();
                    curChunk = null;
                    while( it2.hasNext() ) {
                        priorChunk = curChunk;
                        curChunk = it2.next();
                        final CollectionElement firstElement = curChunk.getElements().getFirst();
                        final int compareTo = firstElement.getSortValue().compareTo(firstSortValue);
                        // Example: chunks start at "a", "d" and "g", and thisChunk starts at "e".
                        // "a" and "d" are passed, "g" becomes the following chunk and "d" the
                        // prior one.
                        if( compareTo > 0 ) {
                            followingChunk = curChunk;
                            break;
                        }
                    }
                    // No chunk starts after this one, so the last chunk becomes the prior one.
                    // With an empty list both stay null.
                    if( followingChunk == null ) {
                        priorChunk = curChunk;
                    }
                }
            }

            prevChunk = priorChunk;
            nextChunk = followingChunk;

            // After the second walk, priorChunk is thisChunk itself when thisChunk is now first in
            // the list. This check keeps it from being merged with itself.
            if( prevChunk!=null && prevChunk!=thisChunk ) {
                if( ISignalingPagedChunk.LoadMoreOption.PREV == update.loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == update.loadOption ) {
                    final String lastSortValue = prevChunk.getElements().getLast().getSortValue();
                    final String firstSortValue = thisChunk.getElements().getFirst().getSortValue();
                    // Overlap test: a prior chunk ending at "f" and this chunk starting at "e"
                    // gives "f" >= "e", so the prior chunk is merged in. A prior chunk ending at
                    // "d" would leave both apart.
                    if( lastSortValue != null && lastSortValue.compareTo(firstSortValue) >= 0 ) {
                        mergePreviousChunkIntoNextChunk( (PagedChunk) prevChunk, (PagedChunk) thisChunk, update );
                    }
                }
            }
            if( nextChunk!=null ) {
                if( ISignalingPagedChunk.LoadMoreOption.NEXT == update.loadOption || ISignalingPagedChunk.LoadMoreOption.INIT == update.loadOption ) {
                    final String firstSortValue = nextChunk.getElements().getFirst().getSortValue();
                    final String lastSortValue = thisChunk.getElements().getLast().getSortValue();
                    // Mirror test: a following chunk that starts at or before this chunk's last
                    // sort value overlaps it. Under INIT both merges can happen in one call.
                    if( firstSortValue != null && firstSortValue.compareTo(lastSortValue) <= 0 ) {
                        mergeNextChunkIntoPreviousChunk( (PagedChunk) nextChunk, (PagedChunk) thisChunk, update );
                    }
                }
            }
        }

    }

    /**
     * Applies the result of a merge pass. Under INIT it makes sure the updated chunk is in the
     * list, which is a no-op if it already is. For each chunk recorded as absorbed, it fires the
     * merge signal, removes the chunk with a removed signal and deletes it from the database; a
     * failed delete is only logged.
     */
    @Override
    public void handleUpdate(final PagedChunkUpdater update) {

        if (ISignalingPagedChunk.LoadMoreOption.INIT == update.loadOption) {
            addChunkSorted(update.thisChunk);
        }

        if ( update.prevChunkMerged != null ) {
            // The merge signal fires before the removal, so listeners still see the absorbed chunk
            // in the list when they receive it.
            this._chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", update.prevChunkMerged, update.thisChunk, this));
            removeChunk(update.prevChunkMerged);
            try {
                ((PagedChunk) update.prevChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", update.prevChunkMerged.getId());
            }
        }

        if ( update.nextChunkMerged != null ) {
            this._chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", update.nextChunkMerged, update.thisChunk, this));
            removeChunk(update.nextChunkMerged);
            try {
                ((PagedChunk) update.nextChunkMerged).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", update.nextChunkMerged.getId());
            }
        }
    }

    /**
     * Merge the previous chunk into the next chunk.
     * @param previousChunk
     * @param nextChunk
     */
    private void mergePreviousChunkIntoNextChunk(final PagedChunk previousChunk, final PagedChunk nextChunk, final PagedChunkUpdater update) {
        // Prepends previousChunk's elements to nextChunk, dropping nextChunk's elements up to and
        // including the one that matches previousChunk's last sort value. nextChunk keeps its id
        // and takes over previousChunk's previous page.
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);

        synchronized (_chunksLock) {

            boolean found = false;

            // This is our intersection string!
            final String intersectionSortValue = previousChunk.getElements().getLast().getSortValue();

            final List<CollectionElement> replacementList = new ArrayList<CollectionElement>();

            //Find the intersection point: 
            final LinkedList<CollectionElement> nextElements = nextChunk.getElements();
            final ListIterator<CollectionElement> iterator = nextElements.listIterator();
            while( iterator.hasNext() ) {
                final CollectionElement element = iterator.next();
                // Only an exact match with the prior chunk's last sort value counts. If none of
                // nextChunk's elements has it, nothing changes and update.prevChunkMerged stays
                // unset.
                if( 0==element.getSortValue().compareTo(intersectionSortValue) ) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return;
            }

            // The iterator sits just after the match, so walking back removes the match and
            // everything before it. Example: previous [a,b,c] and next [b,c,d,e] give the match c;
            // c and b are removed, leaving [d,e].
            while( iterator.hasPrevious() ) {
                replacementList.add(iterator.previous());
                iterator.remove();
            }

            // The removed elements are deleted from the database, since previousChunk's own
            // elements take their place.
            _databaseUtils.unPersistCollectionElementsInBatch(replacementList);

            // add the previous chunk's elements to the beginning:
            final Iterator<CollectionElement> descending = previousChunk.getElements().descendingIterator();
            while ( descending.hasNext() ) {
                // Adding each element of previousChunk at the front while iterating it from last
                // to first keeps its order: [d,e] becomes [a,b,c,d,e].
                nextElements.addFirst(descending.next());
            }

            // update the chunk id and index
            int index = 0;
            // Every element, including those taken from previousChunk, is reassigned to
            // nextChunk's id with indexes 0 to n-1, so the positions stay contiguous.
            for ( CollectionElement element : nextElements ) {
                element.setChunkId(nextChunk.getId());
                element.setIndex( index++ );
            }
            nextChunk.updateViewableElementsList();

            // update the chunk head pointer: 
            nextChunk.setPrevPage(previousChunk.getPrevPage());

            // The absorbed chunk's links are overwritten with "deprecated". The chunk itself
            // leaves the list only when handleUpdate processes it.
            previousChunk.setPrevPage("deprecated");
            previousChunk.setNextPage("deprecated");
            // The whole merged list is persisted so the new chunk ids and indexes are stored.
            _databaseUtils.persistCollectionElementsInBatch(nextElements);
        }

        // Recorded after the lock is released. handleUpdate uses it to signal, remove and
        // unpersist the absorbed chunk.
        update.prevChunkMerged = previousChunk;
    }

    /**
     * Merge the next chunk into the previous chunk.
     * @param nextChunk
     * @param previousChunk
     */
    private void mergeNextChunkIntoPreviousChunk(final PagedChunk nextChunk, final PagedChunk previousChunk, final PagedChunkUpdater update) {
        // Appends nextChunk's elements to previousChunk, dropping previousChunk's elements from
        // the one matching nextChunk's first sort value to the end. previousChunk keeps its id and
        // takes over nextChunk's next page.
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);

        synchronized (_chunksLock) {

            boolean found = false;

            // This is our intersection string! (and the first item of our capture set)
            final String intersectionSortValue = nextChunk.getElements().getFirst().getSortValue();

            final List<CollectionElement> replacementList = new ArrayList<CollectionElement>();

            final LinkedList<CollectionElement> previousElements = previousChunk.getElements();
            final ListIterator<CollectionElement> iterator = previousElements.listIterator();
            while( iterator.hasNext() ) {
                final CollectionElement element = iterator.next();
                if( 0==element.getSortValue().compareTo(intersectionSortValue) ) {
                    found = true;
                    break;
                }
            }

            // No element of previousChunk has nextChunk's first sort value, so both chunks stay as
            // they are and update.nextChunkMerged stays unset.
            if( !found ) {
                return;
            }

            // step back so the intersection item is removed too:
            iterator.previous();

            // previous() stepped back over the match, so this loop removes the match and
            // everything after it. Example: previous [a,b,c,d] and next [c,d,e]; c and d are
            // removed, leaving [a,b], and appending gives [a,b,c,d,e].
            while( iterator.hasNext() ) {
                replacementList.add( iterator.next() );
                iterator.remove();
            }

            // The removed tail is deleted from the database, since nextChunk's elements replace
            // it.
            _databaseUtils.unPersistCollectionElementsInBatch(replacementList);

            // add the next chunk's elements to the end:
            for( final CollectionElement element : nextChunk.getElements() ) {
                previousElements.addLast(element);
            }

            // update the chunk id and index
            int index = 0;
            // Renumbers the combined list from 0 under previousChunk's id, so the appended
            // elements continue the sequence.
            for( final CollectionElement element : previousElements ) {
                element.setChunkId(previousChunk.getId());
                element.setIndex( index++ );
            }
            previousChunk.updateViewableElementsList();


            // update the chunk tail pointer: 
            previousChunk.setNextPage(nextChunk.getNextPage());

            // Like the other merge, the absorbed chunk stays in _chunks until handleUpdate removes
            // it.
            nextChunk.setPrevPage("deprecated");
            nextChunk.setNextPage("deprecated");
            _databaseUtils.persistCollectionElementsInBatch(previousElements);
        }

        // Set only when the merge actually happened, because the not-found path returns before
        // this line.
        update.nextChunkMerged = nextChunk;
    }

    /**
     * Removes the chunk under the lock but dispatches the removed signal after releasing it. The
     * signal fires even if the chunk was not in the list.
     */
    private void removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_chunksLock) {
            _chunks.remove(chunk);
        }
        _chunkRemovedSignal.dispatch(chunk);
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

    /**
     * Writes a format number of 1 and the collection id only. The chunk list, the collection and
     * the injected services are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(1);
        out.writeObject(_collectionId);
    }

    /**
     * Restores only the id. _collection stays null, so getCollection loads it by that id on first
     * use.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong(); // version number, ignored
        _collectionId = (String) in.readObject();
    }

    /**
     * Goes through getChunksInternal so that the database load happens before the first insert.
     */
    private void addChunkSorted(final ISignalingPagedChunk chunk) {
        addChunkSorted(chunk, getChunksInternal());
    }

    /**
     * Inserts the chunk before the first chunk whose first sort value is greater than its own,
     * then fires the chunk-added signal.
     */
    private void addChunkSorted(final ISignalingPagedChunk chunk, final LinkedList<ISignalingPagedChunk> list) {
        synchronized (_chunksLock) {
            // A chunk that is already in the list is ignored, and no signal is fired.
            if (list.contains(chunk)) {
                return;
            }

            boolean added = false;
            if (list.isEmpty()) {
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", chunk);
                added = true;
                list.add(chunk);
            } else {
                final LinkedList<CollectionElement> elements = chunk.getElements();
                int index = 0;
                // A chunk with no elements skips the scan, keeps index 0 and is inserted at the
                // front.
                if (!elements.isEmpty()) {
                    final String firstSortValue = elements.getFirst().getSortValue();
                    for (ISignalingPagedChunk curChunk : list) {
                        final LinkedList<CollectionElement> curElements = curChunk.getElements();
                        // Chunks with no elements are skipped and do not advance index.
                        if (curElements.isEmpty()) {
                            continue;
                        }
                        final int compareTo = curElements.getFirst().getSortValue().compareTo(firstSortValue);
                        // Example: existing chunks start at "a" and "c", and the new chunk starts
                        // at "b". "a" sorts lower, so index becomes 1; "c" sorts higher, so the
                        // chunk is inserted at 1, giving [a,b,c].
                        if (compareTo > 0) { // This chunk goes here
                            DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", index, chunk);
                            list.add(index, chunk);
                            added = true;
                            break;
                        } else if (compareTo < 0) {
                            // Counts chunks that sort strictly before the new one. If none sort
                            // after it, the new chunk is inserted after all of them.
                            index++;
                            continue;
                        } else if (chunk.getElements().size() == curChunk.getElements().size()) {
                            // Equal first sort values and equal element counts are treated as a
                            // duplicate: nothing is inserted. Equal first values with different
                            // counts neither insert nor advance index, and the scan moves on.
                            DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", chunk);
                            added = true;
                            break;
                        }
                    }
                }

                // Otherwise insert the chunk after the chunks counted as sorting before it.
                if (!added) {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", chunk);
                    list.add(index, chunk);
                }
            }
        }
        // Fires for every call that gets past the contains check, including the duplicate case
        // above.
        this._chunkAddedSignal.dispatch(chunk);
    }

    /**
     * Returns the first chunk, in list order, that holds an element matching the target, or null
     * when none does.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {
        final LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        synchronized (_chunksLock) {
            for (ISignalingPagedChunk chunk : chunks) {
                for (CollectionElement element : chunk.getElements()) {
                    Entity entity = element.getContentElement();
                    // Article targets match only Article entities and view targets only Collection
                    // entities, by exact name. Any other target type never matches.
                    if (((target.type == LoadAt.TargetType.ARTICLE && entity instanceof Article) ||
                            (target.type == LoadAt.TargetType.VIEW && entity instanceof Collection)) &&
                            entity.getName() != null && entity.getName().equals(target.name)) {
                        return chunk;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches a single article or collection descriptor with a get-entity request and attaches
     * token expiry data to it. Failures are converted to DistributionException.
     */
    private ContentDescriptor getEntity( String href, LoadAtTarget target ) throws Throwable {
        Request request = null;
        ContentDescriptor descriptor = null;
        ResponseBody body = null;
        List<String> productIds = new ArrayList<String>();
        try {
            // Product ids are fetched only for article targets. They are also stored on the parsed
            // article descriptor.
            if (target.target instanceof LoadAt.ArticleTarget) {
                productIds = this._entitlementHelper.getArticleProductIds(target.target.name);
            }
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", href);
            Request.Builder builder = _httpUtils.createRequestBuilder();
            builder.url(_settingsService.createDeliveryUrl(href));
            _entitlementHelper.addGetEntityHeaders(builder, productIds);
            // Captured before the request is sent, so the token expiration is converted relative
            // to when the request went out.
            long requestEpochTime = System.currentTimeMillis();
            request = builder.build();
            final Call call = _httpUtils.getHttpClient().newCall(request);

            Response response = call.execute();
            body = response.body();

            // A 404 becomes NOT_FOUND and any other non-success code becomes BAD_RESPONSE. Both
            // carry the URL and the status code.
            if( !response.isSuccessful() ) {
                if( response.code()==404 ) {
                    throw new DistributionException( ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request != null ? request.url().toString() : null, response.code());
                } else {
                    throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request != null ? request.url().toString() : null, response.code());
                }
            } else {
                // A target that is neither a collection nor an article leaves descriptor null.
                if (target.target instanceof LoadAt.CollectionTarget) {
                    descriptor = this._entityParser.parseCollection(body.byteStream());
                } else if (target.target instanceof LoadAt.ArticleTarget) {
                    descriptor = this._entityParser.parseArticle(body.byteStream());
                    descriptor.productIds = productIds;
                }
                this._entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration( descriptor, requestEpochTime, this._httpUtils.getMillisecondsFromDateHeader(response));
            }
        }
        catch (IOException e) {
            // I/O failures, including those from execute, are translated by ExceptionUtils.
            throw this._exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException( ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url().toString(), -1 );
        }
        finally {
            // The body is closed on every path, whether parsing succeeded or an exception was
            // thrown.
            if (body != null)
                body.close();
        }

        return descriptor;
    }

    /**
     * Requests, through EntitlementHelper, the view elements around the named item and parses the
     * response into an ElementsDescriptor. Status codes and exceptions are handled as in
     * getEntity.
     */
    private ElementsDescriptor findElement( String href, Collection collection ) throws Throwable {
        EntitlementHelper.TokenResponse tokenResponse = null;
        ResponseBody body = null;
        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", href);
            String requestUrl = _settingsService.createDeliveryUrl(href);
            tokenResponse = this._entitlementHelper.performMetadataHttpRequest( requestUrl, collection, VersionedEntityMimeTypes.VIEW_ELEMENTS );
            body = tokenResponse.response.body();

            if (!tokenResponse.response.isSuccessful()) {
                if (tokenResponse.response.code() == 404) {
                    throw new DistributionException( ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                } else {
                    throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                }
            } else {
                // Parsing finishes before the finally block closes the body, so the stream is
                // still open while it is read.
                return this._entityParser.parseElements(body.byteStream());
            }
        }
        catch (IOException e) {
            throw this._exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException( ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1 );
        }
        finally {
            if( body != null ) {
                body.close();
            }
        }
    }

    /**
     * Turns one fetched descriptor into a stored entity wrapped in a single collection element,
     * then makes that element a new one-element chunk. The chunk is inserted in sorted order and
     * persisted.
     */
    private ISignalingPagedChunk createPagedChunk( ContentDescriptor descriptor ) {
        final List<CollectionElement> elements = new ArrayList<CollectionElement>();

        // create the entity
        ContentElement entity = null;
        if (descriptor instanceof CollectionDescriptor) {
            try {
                // A failure to update dependencies is logged, and the collection is still created.
                _helper.updateDependencies((CollectionDescriptor) descriptor, null, false, true);
            } catch(Exception e) {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }
            entity = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
        } else if (descriptor instanceof ArticleDescriptor) {
            entity = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
        } else {
            // Any other descriptor type, or a null descriptor, is logged and yields a null chunk.
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s", descriptor == null ? null : descriptor.getClass().getSimpleName());
            return null;
        }

        // create the collection element that wraps it
        CollectionElement element = _entityFactory.createCollectionElement(getCollection(), entity, 0, 0, descriptor.sortValue, null);
        // Persist failures of the entity or the element are ignored, and the chunk is still built
        // from them.
        try {
            entity.persist();
            element.persist();
        } catch(Exception e) {

        }
        elements.add(element);
        final PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        // The chunk is inserted and signaled before it is persisted. A failed persist is only
        // logged, and the chunk stays in the list and is returned.
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

    /**
     * Builds a one-element chunk from the newest locally stored article or collection with the
     * target's name, without any network request.
     */
    private PagedChunk loadFromLocalCache( LoadAtTarget target ) throws Throwable {
        final List<CollectionElement> elements = new ArrayList<CollectionElement>();

        ContentElement entity = null;
        LoadAt.Target tgt = target.target;
        if( tgt instanceof LoadAt.ArticleTarget ) {
            entity = _databaseUtils.getLatestArticleByName(tgt.name);
        } else if( tgt instanceof LoadAt.CollectionTarget ) {
            entity = _databaseUtils.getLatestCollectionByName(tgt.name);
        } else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", tgt);
        }

        // Covers both a missing cache entry and an unsupported target type, which leaves entity
        // null after logging.
        if( entity==null ) {
            throw new DistributionException( ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }

        // The element gets a null sort value, unlike elements built from a fetched descriptor.
        final CollectionElement element = _entityFactory.createCollectionElement(getCollection(), entity, 0, 0, null, null);
        try {
            element.persist();
        }
        catch (Exception e) {}
        elements.add(element);

        final PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        // As in the descriptor path, the chunk joins the list and is signaled before it is
        // persisted.
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }
}
