/*
 * Persists one entry of a collection's contents, linking a parent Collection to a content element
 * at a chunk and index position, along with its sort value, card template and saved scroll
 * position. Foreign rows and content lookups are loaded lazily on first access. A read/write lock
 * guards the fields; setters take the write lock and clear the persisted flag. persist and
 * unpersist use that flag and the unpersisted flag so each write or delete happens only once.
 * Observers get property changes through a signal that postConstruct creates, and postConstruct
 * must run before any setter dispatches.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.ScrollPosition;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements Persistent, OperationOwner {

	/*
	 * Static Properties
	 */
	static Dao<CollectionElement, Integer> _dao;
	/**
	 * getDao reads this the first time it runs, so static injection must have happened by then.
	 */
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Static monitor that is shared by every instance and serializes all calls on this class's
	 * DAO.
	 */
	public final static Object DATABASE_LOCK = new Object();
	
	/*
	 * Public Methods (Static)
	 */
	public static Dao<CollectionElement, Integer> getDao() throws SQLException {
		// Lazy creation with no lock, so two threads racing on the first call may each create a
		// DAO; the last one assigned is kept.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
		}
		return _dao;
	}
	
	/*
	 * Signals
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;
	
	/*
	 * DB Properties
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField(columnName = "sortValue")
	private String _sortValue = null;
	
	@DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition;
	
	/**
	 * collectionId, chunkId and index together form a unique combination, so a collection can hold
	 * only one row per chunk and index pair; all four query columns share one index.
	 */
	@DatabaseField(columnName = "collectionId", foreign = true, uniqueCombo = true, indexName = "contentQueryIndex")
	private Collection _collection;
	@DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
	private String _contentElementIdentifier;
	@DatabaseField(columnName = "contentElementType")
	private EntityType _contentElementType;
	
	/**
	 * Neither content reference is a database column; both are resolved again from the stored
	 * identifier and type.
	 */
	private UnversionedReference<ContentElement> _unversionedContentElement = null;
	private ContentElement<?> _versionedContentElement = null;
	
	@DatabaseField(columnName = "chunkId", uniqueCombo = true, indexName = "contentQueryIndex")
	private int _chunkId;
	
	@DatabaseField(columnName = "index", uniqueCombo = true, indexName = "contentQueryIndex")
	private int _index;
	
	@DatabaseField(columnName = "cardTemplateId", foreign = true)
	private CardTemplate _cardTemplate;
	/**
	 * Starts false for rows loaded by ORMLite, so the first getCardTemplate call reloads the full
	 * row; the full constructor sets it true.
	 */
	private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	
	private boolean _hasPostConstructed = false;
	
	/*
	 * Properties
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	private AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
	/**
	 * True means the in-memory state matches the database; setters clear it and persist sets it
	 * again.
	 */
	private AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Once true, persist writes nothing and unpersist deletes nothing.
	 */
	protected AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject EntityFactory _entityFactory;
	
	/**
	 * Ready and paywall state exist only in memory and are never stored.
	 */
	private boolean _isReady = false;
	
	private boolean _isPaywallShown = false;

	// Set when the content element was sideloaded; it takes precedence over any lookup
	private ContentElement<?> _sideloadedContentElement = null;
	
	/*
	 * Constructors
	 */
	CollectionElement() {
		// ORMLite
		_persisted.set(true);
	}

	/**
	 * A caller passing persisted=false marks the element unpersisted, so persist and unpersist
	 * both do nothing for it. The collection and card template are taken as fully loaded.
	 */
	public CollectionElement(
		Collection collection, 
		ContentElement<?> contentElement, 
		int chunkId,
		int index,
		String sortValue,
		CardTemplate cardTemplate,
		boolean persisted
	) {
		_collection = collection;

		_versionedContentElement = contentElement;
		_contentElementIdentifier = getIdentifier(contentElement);
		// contentElement must not be null, because both this call and isSideloaded dereference it.
		_contentElementType = EntityType.parse(contentElement);
		_chunkId = chunkId;
		_index = index;
		_sortValue = sortValue;
		_cardTemplate = cardTemplate;
		_hasLoadedCardTemplate.set(true);
		_hasLoadedCollection.set(true);
		_unpersisted.set(!persisted);

		if (contentElement.isSideloaded()) {
			_sideloadedContentElement = contentElement;
		}
	}
	
	/*
	 * Public Methods
	 */
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	/**
	 * Articles, banners and dynamic banners are keyed by getId, collections by getEntityId; any
	 * other type yields null.
	 */
	private String getIdentifier(ContentElement contentElement) {
		if (contentElement instanceof Article) {
			return contentElement.getId();
		}
		if (contentElement instanceof Banner) {
			return contentElement.getId();
		}
		if (contentElement instanceof DynamicBanner) {
			return contentElement.getId();
		}
		if (contentElement instanceof Collection) {
			return contentElement.getEntityId();
		}
		return null;
	}

	/**
	 * ORMLite fills a foreign field with an object that carries only its id, so the first call
	 * replaces it with the full row. getAndSet marks the attempt before the query, so a failed
	 * query is not retried and the partial object stays.
	 */
	public Collection getCollection() {
		synchronized(_hasLoadedCollection) {
			if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
				synchronized(Collection.DATABASE_LOCK) {
					try {
						_collection = Collection.getDao().queryForId(_collection.getId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
					}
				}
			}
		}
		_readLock.lock();
		try {
			return _collection;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Lookup order is the sideloaded element, then the cached or queried versioned element, then
	 * the current value of the unversioned reference.
	 */
	public ContentElement<?> getContentElement() {

		// A sideloaded content element takes precedence
		ContentElement<?> element = _sideloadedContentElement;
		if (element != null) {
			return element;
		}

		_readLock.lock();
		try {
			ContentElement<?> toReturn = null;
			if (isVersioned()) {
				if (_versionedContentElement == null) {
					// Queries by identifier and type name, and caches the result, including null,
					// until a later call.
					_versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
				}
				toReturn = _versionedContentElement;
			} else {
				toReturn = getUnversionedReference().getCurrent();
			}
			
			return toReturn;
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
			return null;
		} finally {
			_readLock.unlock();
		}
	}
	
	public boolean isVersioned() {
		_readLock.lock();
		try {
			// Only FILTERED_COLLECTION and VIEW are unversioned; VIEW also logs a warning. Every
			// other type counts as versioned.
			switch (_contentElementType) {
			case FILTERED_COLLECTION:
				return false;
			case VIEW:
				DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
				return false;
			}
			return true;
		} finally {
			_readLock.unlock();
		}
	}

	public void setChunkId(int chunkId) {
		_writeLock.lock();
		try {
			_chunkId = chunkId;
			// Clearing the flag makes the next persist write the row again.
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}
	
	public int getChunkId()
	{
		_readLock.lock();
		try {
			return _chunkId;
		} finally {
			_readLock.unlock();
		}
	}
	
	public int getIndex()
	{
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setIndex(int index) {
		_writeLock.lock();
		try {
			_index = index;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * A null content element counts as viewable, since instanceof fails for null.
	 */
	public boolean isViewable() {
		ContentElement<?> contentElement = getContentElement();
		if (contentElement instanceof Banner || contentElement instanceof DynamicBanner) {
			return false;
		}
		return true;
	}

	public int getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}
	
	public String getSortValue() {
		_readLock.lock();
		try {
			return _sortValue;
		} finally {
			_readLock.unlock();
		}
	}
	
	public CardTemplate getCardTemplate() {
		synchronized(_hasLoadedCardTemplate) {
			if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
				synchronized(CardTemplate.DATABASE_LOCK) {
					try {
						_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
					}
				}
			}
		}
		_readLock.lock();
		try {
			return _cardTemplate;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns null until postConstruct has run.
	 */
	public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
		return _changedSignal;
	}
	
	public UnversionedReference<ContentElement> getUnversionedReference()
	{
		// Not done under the instance lock. A null result or a failed query leaves the field null,
		// so the next call queries again.
		if (_unversionedContentElement == null) {
			try {
				synchronized(UnversionedReference.DATABASE_LOCK) {
					_unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
			}
		}
		return _unversionedContentElement;
	}
	
	/**
	 * Runs persist on the executor. A failure is only logged at debug level, and persist clears
	 * its flag so that a later call retries.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
				}
			}
		});
	}
	
	public void resetScrollPosition()
	{
		// Clears the position without forcing a notification; observers hear nothing, and the
		// cleared value is then saved in the background.
		setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
		backgroundPersist();
	}
	
	public void setScrollPosition(ScrollPosition position, NavigationController.ScrollDescriptor scrollDescriptor, boolean forceNotification) {
		// Invalid positions are dropped without changing state; null is accepted and means no
		// position.
		if (position != null && !position.isValid()) {
			DpsLog.e(DpsLogCategory.MODEL, "Scroll position is invalid. Ignoring. %s", position);
			return;
		}
		
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			ScrollPosition otherPosition = position;
			oldPosition = _scrollPosition;
			// With both positions null nothing changes; a forced notification is still dispatched.
			if (oldPosition != null || otherPosition != null) {
				// Going from null to a position, or back to null, only stores the value and marks
				// the row dirty; it notifies only when forced.
				if (_scrollPosition == null || otherPosition == null) {
					_scrollPosition = otherPosition;
					_persisted.set(false);
				} else if (!_scrollPosition.equals(otherPosition)) {
					// Notify when the new position falls outside the old interval index window
					forceNotification |= !_scrollPosition.equalsIntervalIndexWindow(otherPosition);

					_scrollPosition = otherPosition;
					_persisted.set(false);
				}
			}
		} finally {
			_writeLock.unlock();
		}

		// Update debug spew.
		if (_versionedContentElement != null) {
			DpsLog.v(DpsLogCategory.MODEL,"CollectionElement %s setScrollPosition %s", _versionedContentElement.getName(), _scrollPosition);
		} else if (_unversionedContentElement != null) {
			DpsLog.v(DpsLogCategory.MODEL,"CollectionElement %s setScrollPosition %s", _unversionedContentElement.getEntityId(), _scrollPosition);
		}

		// The change carries the old position, the requested position and the caller's scroll
		// descriptor.
		if (forceNotification) {
			@SuppressWarnings("unchecked")
			List<PropertyChange<CollectionElement>> changes = PropertyChange.createList(
				this, 
				"scrollPosition", 
				oldPosition, 
				position,
				scrollDescriptor
			);
			_changedSignal.dispatch(changes);
		}
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Dispatches only when the value actually flips, e.g. false to true; calling setReady(true)
	 * again sends nothing.
	 */
	public void setReady(boolean isReady) {
		boolean oldIsReady = _isReady;

		@SuppressWarnings("unchecked")
		List<PropertyChange<CollectionElement>> changes = null;
		if (isReady != oldIsReady) {
			changes = PropertyChange.createList(
				this, 
				"isReady", 
				oldIsReady, 
				isReady
			);
			_isReady = isReady;
		}
		
		if (changes != null && !changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}
	
	public boolean isReady() {
		return _isReady;
	}
	
	public void setPaywallShown(boolean isPaywallShown) {
		boolean oldPaywallShown = _isPaywallShown;

		@SuppressWarnings("unchecked")
		List<PropertyChange<CollectionElement>> changes = null;
		if (isPaywallShown != oldPaywallShown) {
			changes = PropertyChange.createList(
				this, 
				"isPaywallShown", 
				oldPaywallShown, 
				isPaywallShown
			);
			_isPaywallShown = isPaywallShown;
		}
		
		if (changes != null && !changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}
	
	public boolean isPaywallShown() {
		return _isPaywallShown;
	}
	
	/**
	 * Versioned elements can never update; unversioned ones defer to their reference, which must
	 * resolve to a non-null value.
	 */
	public boolean canUpdate() {
		if (isVersioned()) return false;
		
		return getUnversionedReference().canUpdate();
	}

	/*
	 * PostConstruct
	 */
	@Override public void postConstruct() {
		// Marks this instance so shouldPostConstruct returns false afterwards.
		_hasPostConstructed = true;
		
		_changedSignal = _signalFactory.createSignal();
		// Only an element handed to the constructor with an unversioned type gets a reference
		// here; rows loaded from the database resolve it lazily in getUnversionedReference.
		if (_versionedContentElement != null && !isVersioned()) {
			_unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(
					_versionedContentElement.getEntityId(), 
					_versionedContentElement);
		}

		// drop a persisted scroll position if it's invalid
		ScrollPosition position = _scrollPosition;

		// An invalid stored position is cleared only in memory; the flag is not cleared, so the
		// database copy stays until another change is persisted.
		if (position != null && !position.isValid()) {
			DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s", _scrollPosition);
			_scrollPosition = null;
		}
	}

	/*
	 * CollectionElements in search results should not be persisted.
	 */
	private boolean shouldPersist() {
		// Elements whose parent collection is a search result are never written or deleted.
		return (_collection == null || !_collection.isSearch());
	}
	
	/*
	 * Persistent Methods
	 */
	public void persist() throws SQLException {
		if (!shouldPersist()) return;
		
		_readLock.lock();
		try {
			// The flag is set before the write and cleared again if createOrUpdate throws, so a
			// later call retries. Holding the read lock keeps setters, which take
			// the write lock, out during the write.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				// The class lock serializes DAO use across instances; the instance read lock is
				// still held.
				synchronized(DATABASE_LOCK) {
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
	
	/**
	 * Takes the write lock because it changes the flags that persist reads.
	 */
	public void unpersist() throws SQLException {
		if (!shouldPersist()) return;
		
		_writeLock.lock();
		try {
			if (!_unpersisted.getAndSet(true)) {
				synchronized(DATABASE_LOCK) {
					getDao().delete(this);
				}
				// Marking persisted after the delete stops a later persist from recreating the
				// row, since the delete already reset its state.
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/*
	 * OperationOwner Methods
	 */
	@Override public Operation<?> getCurrentStateChangingOperation() {
		// Reads through the delegate without taking the instance lock, unlike register and
		// complete.
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	/**
	 * Registration and completion go through the write lock, so they are serialized with the
	 * setters.
	 */
	@Override public void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			_operationOwnerDelegate.registerOperation(operation);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override public void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_operationOwnerDelegate.operationComplete(operation);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}
	
	/**
	 * Return true if this CollectionElement has neither a parent collection nor a sideloaded
	 * content element.
	 */
	public boolean isTopLevelCollection() {
		return _collection == null && _sideloadedContentElement == null;
	}
}
