/*
 * Keeps a stored link from an entity id to two versions of one entity: the version in use
 * (current) and the newest known (latest). It decides when the latest replaces the current. Rows
 * are written through an ORMLite DAO, with both versions stored as foreign keys; on a reference
 * loaded from the database, each version is read in full on its first getter call. Setters change
 * state under a read-write lock, mark the row dirty and announce changes on a property-change
 * signal, and backgroundPersist writes the row on the executor. postConstruct must run after
 * injection, because it creates the signal that the setters dispatch on.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class UnversionedReference<T extends Entity> implements Persistent, OperationOwner {
	
	/**
	 * Created on the first getDao call from the static PersistenceManager, so that static
	 * injection must have run before then.
	 */
	static Dao<UnversionedReference,String> _dao;

	@Inject static PersistenceManager _persistenceManager;
	public static Dao<UnversionedReference,String> getDao() throws SQLException{
		if (_dao == null) {
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}
		return _dao;
	}
	//Serializes writes of references to the database.
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Primary key column, taken from the id passed to the public constructor.
	 */
	@DatabaseField(columnName="entityId", id=true) protected String _id;
	
	/**
	 * Because these are foreign fields, a loaded row holds version objects that ORMLite fills with
	 * only the id by default. getCurrent and getLatest replace them with full rows on first
	 * access.
	 */
	@DatabaseField(columnName="currentVersion", foreign=true) private T _currentVersion;
	@DatabaseField(columnName="latestVersion", foreign=true) private T _latestVersion;
	
	/**
	 * Stored column. When it is set and the current version is not a SharedResource, setLatest
	 * applies a new latest version straight away. forceAutoUpdate is also a column, while
	 * tryAutoVisibilityUpdate has none, so it is false again after a reload.
	 */
	@DatabaseField(columnName="tryAutoUpdate") 	private boolean _tryAutoUpdate;
	//overrides the auto update behavior
	@DatabaseField(columnName="forceAutoUpdate")  private boolean _forceAutoUpdate = false;;
	//overrides the auto update behavior for visibility changes
	private boolean _tryAutoVisibilityUpdate = false;;
	
	/**
	 * -1 until setVisibilityExpireTimestamp is called; this field is not a column, so it is lost
	 * when the row is reloaded.
	 */
	private long 	_visibilityExpireTimestamp = -1;
	
	/**
	 * Set by postConstruct so that shouldPostConstruct returns true only until the first call.
	 */
	private boolean _hasPostConstructed = false;
	
	
	/**
	 * Guards the version fields, the flags and the timestamp. The lazy loads in getCurrent and
	 * getLatest synchronize on their AtomicBoolean instead.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * These start false, and only the public constructor sets them to true; a false value means
	 * the version field still holds a key-only object from the row.
	 */
	private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedLatest  = new AtomicBoolean(false);
	/**
	 * False means memory differs from the stored row. Setters that change a column clear it, and
	 * persist sets it back to true before writing.
	 */
	private final AtomicBoolean _persisted 		  = new AtomicBoolean(false);
	/**
	 * While true, persist writes nothing even when the row is dirty.
	 */
	protected final AtomicBoolean _unpersisted 		  = new AtomicBoolean(false);
	
	/**
	 * Null until postConstruct creates it, so any setter that dispatches must not run before
	 * postConstruct.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
	
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject	OperationFactory 	_operationFactory;
	
	/**
	 * Holds the operations registered on this reference. Both check methods scan it so they can
	 * return a running check instead of starting another.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	
	/**
	 * Makes finding or creating an update or visibility check atomic, so two callers cannot both
	 * create one.
	 */
	final protected Object  _updateCheckLock = new Object();
	
	/**
	 * False only for search collections, which are therefore never written. Objects from the
	 * no-argument constructor always get true.
	 */
	final private boolean _shouldPersist;
	
	/**
	 * Used for rows read from the database and by the injection adapter. The object is marked
	 * persisted, so loading it does not trigger a write, and both version fields are left for lazy
	 * loading.
	 */
	UnversionedReference(){
		_persisted.set(true);
		_shouldPersist = true;
	}
	
	/**
	 * A new reference starts with both versions equal and all auto-update flags off. _persisted
	 * stays false, so the backgroundPersist queued by postConstruct writes the first row.
	 */
	public UnversionedReference(String id, T entity){
		_id = id;
		_currentVersion = entity;
		_latestVersion = entity;
		
		_tryAutoUpdate = false;
		_forceAutoUpdate = false;
		_tryAutoVisibilityUpdate = false;
		
		_shouldPersist = assignShouldPersist();
		
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}
	
	private boolean assignShouldPersist(){
		// A Collection whose isSearch is true gives false. Any other entity, including a null one,
		// gives true, because null is not an instance of Collection.
		return (!(_currentVersion instanceof Collection) || ! ((Collection)_currentVersion).isSearch());
	}
	
	public String getEntityId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}


	    public T getCurrent() {
	    	    synchronized(_hasLoadedCurrent) {
	                // getAndSet(true) makes this load run at most once per object. If it throws
	                // SQLException, the key-only object stays in place and is not reloaded later.
	                if (! _hasLoadedCurrent.getAndSet(true) && _currentVersion != null) {
	                    try {
	                         _currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
	                    }
	                    catch (SQLException e) {
	                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
	                    }
	                }
	    	    }
	        // The read lock is taken only after the load, so a caller blocked here sees the fully
	        // loaded version.
	        _readLock.lock();
	        try {
	            return _currentVersion;
	        }
	        finally { _readLock.unlock(); }
	    }

	    public T getLatest() {
	    	   synchronized(_hasLoadedLatest) {
	               // Same one-time load as getCurrent, but for the latest version and its own
	               // flag.
	               if (! _hasLoadedLatest.getAndSet(true) && _latestVersion != null) {
	                   try {
	                        _latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
	                   }
	                   catch (SQLException e) {
	                       DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
	                   }
	               }
	    	   }
	        _readLock.lock();
	        try {
	            return _latestVersion;
	        }
	        finally { _readLock.unlock(); }
	    }

	    /**
	     * Returns the current state of the tryAutoUpdate property.
	     * When set, a newly stored latest version is applied to the
	     * current version automatically.
	     */ 
	    public boolean shouldTryAutoUpdate() { 
	        _readLock.lock();
	        try {
	            return _tryAutoUpdate;
	        }
	        finally { 
	            _readLock.unlock(); 
	        }
	    }
	    
	    /**
	     * Sets whether or not the content should attempt to auto update
	     */
	    public void setTryAutoUpdate(boolean updateOnUnchanged) {
	        // The signal is dispatched after the write lock is released, so listeners run without
	        // holding it.
	        boolean changed = false;
	        _writeLock.lock();
	        try {
	            if (_tryAutoUpdate != updateOnUnchanged) {
	                _tryAutoUpdate = updateOnUnchanged;
	                changed = true;
	                _persisted.set(false);
	            }
	        }
	        finally { _writeLock.unlock();}

	        if (changed) {
	            // The old value is given as the negation of the new one; this holds because the
	            // signal fires only when the value really changed.
	            _changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", !_tryAutoUpdate, _tryAutoUpdate));
	        }
	    }

	    /** 
	     * Returns the current state of the autoUpdate property. This is used to 
	     * determine if the currrent version should be automatically updated to the latest.  
	     */
	    public boolean shouldForceAutoUpdate() { 
	        _readLock.lock();
	        try {
	            return _forceAutoUpdate;
	        }
	        finally { _readLock.unlock(); }
	    }

	    /**
	     * Tell the content to force a auto update. Ignored for sideloaded content.
	     */
	    public void setForceAutoUpdate(boolean autoUpdate) {
	    	// If the current content is sideloaded, the flag is left unchanged. A null current
	    	// version does not stop the change.
	    	T content = getCurrent();
	        if (content != null && content.isSideloaded())
	            return;
	        
	        _writeLock.lock();
	        // Unlike setTryAutoUpdate, this marks the row dirty even when the value is the same
	        // and fires no signal.
	        _forceAutoUpdate = autoUpdate;
	        _persisted.set(false);
	        _writeLock.unlock();
	    }

	    /**
	     * Returns the current state of the tryAutoVisibilityUpdate property.
	     */
	    public boolean shouldTryAutoVisibilityUpdate() { 
	        _readLock.lock();
	        try {
	            return _tryAutoVisibilityUpdate;
	        }
	        finally { 
	            _readLock.unlock(); 
	        }
	    }
	    
	    /**
	     * Sets whether or not the content should attempt to auto visibility update
	     */
	    public void setTryAutoVisibilityUpdate(boolean updateOnUnchanged) {
	        _writeLock.lock();
	        // Fires no signal. setLatest reads this flag to decide on auto update, and
	        // setUpdateCompleted clears it.
	        _tryAutoVisibilityUpdate = updateOnUnchanged;
	        _persisted.set(false);
	        _writeLock.unlock();
	    }

	    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
	        return _changedSignal;
	    }

	    public boolean canUpdate() {
	        // Compares with equals on the two entities, and either getter may trigger a lazy load.
	        // If current and latest are the same object, the result is false.
	        return !getCurrent().equals(getLatest());
	        }

	    public long getVisibilityExpireTimestamp() {
	        _readLock.lock();
	        try {
	            return _visibilityExpireTimestamp;
	        }
	        finally { _readLock.unlock(); }
	    }

	    /**
	     * Updates the current version to be equal to the latest version. 
	     * Unless isMenuVisible is set, a Collection is only updated when
	     * its pin state is NONE.
	     */
	    public void update(boolean isMenuVisible) {
	    	// Example: with isMenuVisible false and a current Collection whose pin state is not
	    	// NONE, the method returns and nothing changes. setLatest passes true, which skips
	    	// this check.
	    	if (!isMenuVisible && _currentVersion instanceof Collection)
	    		if (!((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE))
	    			return;	    	
	    	
            _writeLock.lock();
            try {
                // canUpdate calls getters that take the read lock; this thread already holds the
                // write lock, and ReentrantReadWriteLock lets it do so.
                if (canUpdate()) {
                    T oldVersion = _currentVersion;
                    _currentVersion = _latestVersion;
                    _persisted.set(false);
                    // Unlike setTryAutoUpdate, this dispatch happens while the write lock is held,
                    // so listeners run inside it.
                    _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldVersion, _currentVersion));
                    // The queued persist needs the read lock, so it waits until this method
                    // releases the write lock.
                    backgroundPersist();
                }
            }
            finally { _writeLock.unlock(); }
	    }
	    
	    /**
	     * Stores the supplied entity as the latest version. If the current version is a shell
	     * and the new latest version is not, the current version is set to the latest version.
	     */
	    public void setLatest(T o) {
	        _writeLock.lock();
	        try {
	            // o must not be null. Nothing happens when o equals the stored latest and both
	            // self hrefs are the same reference.
	            if (!o.equals(getLatest()) || (o.getSelfHref() != getLatest().getSelfHref())) {
	                T oldVersion = getLatest();

	                _latestVersion = o;
                    _persisted.set(false);

	                // First case: a shell current version is replaced as soon as a non-shell
	                // latest arrives, whatever the flags are, and the flags are then cleared.
	                if (!getLatest().isShell() && getCurrent().isShell()) {
	                    _currentVersion = _latestVersion;
	                    setUpdateCompleted();
	                    _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldVersion, _currentVersion));	                	
	                }
	                else 
	                    if (_tryAutoVisibilityUpdate ||_forceAutoUpdate || !(_currentVersion instanceof SharedResource) && _tryAutoUpdate) {
	                    // Second case: one of the flags allows auto update. The flags are cleared
	                    // first, then update(true) runs; it re-enters the write lock, skips the
	                    // pin check and announces currentVersion.
	                    setUpdateCompleted();
	                        update(true);
	                } else {
	                	// Third case: only the latest changes, and the current version stays until
	                	// update is called.
	                	_changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldVersion, _latestVersion));
	                }
	                
	                // In the second case update has already queued a persist, so one of the two
	                // queued writes usually finds _persisted true and writes nothing.
	                backgroundPersist();
	            }
	        }
	        finally { _writeLock.unlock(); }
	    }

	    /**
	     *  Sets the timestamp at which the visibility of this content expires.
	     */
	    public void setVisibilityExpireTimestamp(long timestamp) {
	        _writeLock.lock();
	        // Kept only in memory, with no signal, and the row is not marked dirty.
	        _visibilityExpireTimestamp = timestamp;
	        _writeLock.unlock();
	    }

	    public EntityUpdateCheckOperation checkForUpdate() {
	        // Defaults to a check that is not from the menu and not a search.
	        return checkForUpdate(false,false);
	    }
	    
	    public EntityUpdateCheckOperation checkForUpdate(boolean fromMenu,boolean isSearch) {
	        synchronized (_updateCheckLock) {
	            EntityUpdateCheckOperation existingUpdateOperation;
	            // Any registered EntityUpdateCheckOperation of any kind is returned as it is, and
	            // fromMenu and isSearch are then ignored.
	            for(Operation<?> op : getCurrentOperations().values()){
	                if(op instanceof EntityUpdateCheckOperation){
	                    existingUpdateOperation = (EntityUpdateCheckOperation)op;
	                    return existingUpdateOperation;
	                }
	            }
	            
	            final EntityUpdateCheckOperation updateOperation;
	            // The factory method depends on the runtime type of the current version: first
	            // Publication, then FilteredCollection, which is the only case given fromMenu and
	            // isSearch, and otherwise the generic check.
	            if (getCurrent() instanceof Publication) {
	                updateOperation = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
	            }
	            else if (getCurrent() instanceof FilteredCollection) {
	                updateOperation = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>)this, fromMenu,isSearch);
	            }
	            else {
	                updateOperation = _operationFactory.createEntityUpdateCheckOperation(this);
	            }
	            
	            try {
	                // A DoubleStartException is only logged, and the operation is still returned
	                // to the caller.
	                updateOperation.start(_executor);
	            }
	            catch (Operation.DoubleStartException e) {
	                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
	            }
	            return updateOperation;
	        }
	    }

	    public EntityUpdateCheckOperation checkForVisibility() {
	        synchronized (_updateCheckLock) {
	            // Only a FilteredCollection current version has a visibility check; for every
	            // other type the method returns null.
	            if (getCurrent() instanceof FilteredCollection) {
	                EntityUpdateCheckOperation op = getOrCreateCollectionVisibilityCheckOperation();
	                // resume is called whether the operation was just found or just created.
	                op.resume();	                
	                return op;
	            }
	            else {
	                return null;
	            }
	        }
	    }

	    /**
	     * Returns any registered EntityUpdateCheckOperation before creating a visibility check.
	     * Its lock is the same monitor already held by checkForVisibility, and Java monitors are
	     * reentrant.
	     */
	    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
	        synchronized (_updateCheckLock) {
	            EntityUpdateCheckOperation existingVisiblityOperation;
	            for(Operation<?> op : getCurrentOperations().values()){
	                if(op instanceof EntityUpdateCheckOperation){
	                    existingVisiblityOperation = (EntityUpdateCheckOperation)op;
	                    return existingVisiblityOperation;
	                }
	            }
	            
	            return _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>)this);
	        }
	    }

	    /**
	     * Sets the state of the reference to reflect a completed update,
	     * clearing the auto update flags.
	     */
	    public void setUpdateCompleted() {
	    	_writeLock.lock();
	        try {
                // Each flag that is set gets cleared. Only the two stored flags fire a signal and
                // mark the row dirty, because tryAutoVisibilityUpdate has no column.
                if (_tryAutoUpdate) {
                    _tryAutoUpdate = false;
                    _changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate));
                    _persisted.set(false);
                }
                if (_forceAutoUpdate) {
                    _forceAutoUpdate = false;
                    _changedSignal.dispatch(PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate));
                    _persisted.set(false);
                }
                if(_tryAutoVisibilityUpdate){
                    _tryAutoVisibilityUpdate = false;
                }
	        }
	        finally { _writeLock.unlock(); }
	    }
	    
	    //********************************************//
	    //**************PERSISTENCE * ***************//
	    //********************************************//

	    @Override public boolean shouldPostConstruct() { return !_hasPostConstructed; }

		/**
		 * Runs once after injection, for both constructor paths. It creates the signal, puts this
		 * object into the DAO's object cache under its id, and queues a persist; for a loaded row
		 * that persist writes nothing, because _persisted is already true.
		 */
		@Override
		public void postConstruct() {
			_hasPostConstructed = true;
			
			_changedSignal         = _signalFactory.createSignal();
			try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(UnversionedReference.class, this.getEntityId(), this);
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
            }

			backgroundPersist();
			
		}

	    @Override
	    public void persist() throws SQLException {
	        // Search collections return here, so they exist only in memory and the cache.
	        if(!_shouldPersist)
	        	return;

	        _readLock.lock();
	        try {
	            // getAndSet marks the row clean before writing. If createOrUpdate throws, the flag
	            // stays true and no retry happens until a setter marks the row dirty again. The
	            // read lock stops a setter from changing fields while the row is written.
	            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
	            	// DATABASE_LOCK is static, so writes from every reference to this table are
	            	// serialized.
	            	synchronized(DATABASE_LOCK) {
	                    getDao().createOrUpdate(this);
	            	}
	                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode()); 
	            }
	        }
	        finally { _readLock.unlock(); }
	    }
	    
	    public void backgroundPersist() {
            // A failed write is only logged, and the caller gets no result.
            _executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);}
                }
            });
	    }
	
	    //********************************************//
	    //****************** OperationOwner **********//
	    //********************************************//
	
	    public Map<String,Operation<?>> getCurrentOperations() {
	        // Each OperationOwner method forwards to the delegate, which holds the map that the
	        // two check methods scan.
	        return _operationOwnerDelegate.getCurrentOperations();
	    }

	    @Override
	    public Operation<?> getCurrentStateChangingOperation() {
	        return _operationOwnerDelegate.getCurrentStateChangingOperation();
	    }

	    @Override
	    public void registerOperation(Operation<?> operation) {
	        _operationOwnerDelegate.registerOperation(operation);
	    }
	
	    @Override
	    public void operationComplete(Operation<?> completedOperation) {
	        _operationOwnerDelegate.operationComplete(completedOperation);
	    }

	    @Override
	    public boolean validateKey(ModificationKey key) {
	        return _operationOwnerDelegate.validateKey(key);
	    }


}
