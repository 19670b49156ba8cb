/*
 * Holds one filtered collection's database row, stored through ORMLite: its id, pin state, access
 * time, download flags, storage directories, local storage id, and content visibility map with its
 * hash. The setters and the lazy directory and id getters mark the row dirty by clearing
 * _persisted. persist writes the row with createOrUpdate only when it is dirty, writes are not
 * suppressed, and the collection is not a search. Instances built from a descriptor start dirty,
 * while those from the no-arg constructor start clean. postConstruct needs the injected fields to
 * be set; it registers the instance in the DAO's object cache and queues a background write.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Container class for all data pertaining to a FilteredCollection.
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent {

    /**
     * Gets the Dao used to store instances of FilteredCollectionData in the database
     */
    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        // Created on first use from the statically injected PersistenceManager and reused
        // afterwards, so static injection must have run before the first call.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    static Dao<FilteredCollectionData, String> _dao;

    /**
     * persist holds this monitor around each database write; because it is static and public, it
     * is shared by every instance.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Primary key of the table, so createOrUpdate replaces the existing row with the same
     * collection id.
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;

    // Persistent fields
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;

    /**
     * The File and map fields are stored as serialized values rather than plain columns.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;

    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;

    /**
     * Used by ORMLite when loading rows and by the injection adapter; the object starts marked
     * persisted because it mirrors a stored row, and it is never treated as a search collection.
     */
    @SuppressWarnings("unused")
    FilteredCollectionData() {
        _lock.writeLock();
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);
        _haveLoadedTempRoot = new AtomicBoolean(false);
        _haveLoadedRoot = new AtomicBoolean(false);
        _haveLoadedLocalStorageId = new AtomicBoolean(false);
        _persisted.set(true);
        _isSearch = false;
    }

    /**
     * Constructor.
     */
    public FilteredCollectionData(CollectionDescriptor descriptor) {
        _lock.writeLock();
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);
        _haveLoadedTempRoot = new AtomicBoolean(false);
        _haveLoadedRoot = new AtomicBoolean(false);
        _haveLoadedLocalStorageId = new AtomicBoolean(false);
        // The id, visibility data and storage id are set while _persisted stays false, so the
        // first persist writes the row; without a visibility response, the map and hash stay null.
        _collectionId = FilteredCollection.generateId(descriptor);
        ContentVisibilityResponse response = descriptor.contentVisibilityResponse;
        if (response != null) {
            _visibilityHash = response.hash;
            _visibilityMap = response.contentVisibilityMap;
        }
        _localStorageId = UUID.randomUUID().toString();
        // Marks the id as loaded so that getLocalStorageId keeps this UUID instead of generating
        // another.
        _haveLoadedLocalStorageId.set(true);
        _isSearch = PrimitiveUtils.safeAssign(descriptor.isSearch);
    }

    /**
     * Persistent Getters and Setters
     */
    public String getCollectionId() {
        return _collectionId;
    }

    public String getVisibilityHash() {
        return _visibilityHash;
    }

    public HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    /**
     * Flags whether this content has been persisted to the database.
     */
    final private AtomicBoolean _persisted;

    /**
     * When set, persist() skips writing to the database.
     */
    final protected AtomicBoolean _unpersisted;

    /**
     * Tracks whether we've loaded tempRoot from the database.
     */
    private final AtomicBoolean _haveLoadedTempRoot;

    /**
     * Tracks whether we've loaded root from the database.
     */
    private final AtomicBoolean _haveLoadedRoot;

    /**
     * Tracks whether we've loaded localStorageId from the database.
     */
    private final AtomicBoolean _haveLoadedLocalStorageId;

    /**
     * Fixed at construction; when true, persist returns without writing, so search collections
     * never reach the database.
     */
    private final boolean _isSearch;

    public int getPinState() {
        return _pinState;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    /**
     * Lock guarding this object.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Read lock for this object.
     */
    final protected Lock _readLock = _lock.readLock();

    /**
     * Return the temporary cache path where files can be stored (encrypted files too).
     */
    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                // getAndSet(true) lets only the first call build a default, and only when no path
                // was loaded or set; later calls return whatever the field holds, including null
                // if setTempRoot(null) was called.
                if (!_haveLoadedTempRoot.getAndSet(true) && _tempRoot == null) {
                    File cacheRoot = MainApplication.getAppContext().getExternalCacheDir();

                    // Fall back to the internal cache directory when external storage is unavailable
                    if (cacheRoot == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        cacheRoot = MainApplication.getAppContext().getCacheDir();
                    }

                    // Directory named after the local storage id under the cache root; assigning
                    // it clears _persisted, so the new path is written on the next persist.
                    _tempRoot = new File(cacheRoot, this.getLocalStorageId());
                    _persisted.set(false);
                }

                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets a guaranteed UUID associated with this entry, creating one if none was loaded.
     * @return the guaranteed-to-exist UUID associated with this object.
     */
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedLocalStorageId) {
                // A UUID is generated only on the first call and only if none was loaded; the
                // descriptor constructor has already set the flag, so its UUID is kept.
                if (!_haveLoadedLocalStorageId.getAndSet(true) && _localStorageId == null) {
                    _localStorageId = UUID.randomUUID().toString();
                    _persisted.set(false);
                }

                return _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Return the persistent cache path where files can be stored (decrypted files only).
     */
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true) && _root == null) {
                    // If getExternalFilesDir returns null, File treats the null parent as absent,
                    // and the path becomes just the storage id.
                    File root = MainApplication.getAppContext().getExternalFilesDir(null);
                    _root = new File(root, this.getLocalStorageId());
                    _persisted.set(false);
                }

                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public int getDownloadFlags() { return _downloadFlags; }

    /**
     * Each setter clears _persisted so that the next persist writes the row.
     */
    public void setPinState(int pinState) {
        _pinState = pinState;
        _persisted.set(false);
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        _lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
    }

    public void setTempRoot(File tempRoot) {
        _tempRoot = tempRoot;
        _persisted.set(false);
    }

    public void setLocalStorageId(String localStorageId) {
        _localStorageId = localStorageId;
        _persisted.set(false);
    }

    public void setRoot(File root) {
        _root = root;
        _persisted.set(false);
    }

    public void setDownloadFlags(int downloadFlags) {
        _downloadFlags = downloadFlags;
        _persisted.set(false);
    }

    @Override
    public boolean shouldPostConstruct() {
        // True until postConstruct has run once on this instance.
        return ! _hasPostConstructed;
    }

    private boolean _hasPostConstructed = false;

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _signalFactory.createSignal();
        try {
            // Cache entry keyed by collection id; if this throws a SQLException, it is logged and
            // the background persist is still queued.
            ModelObjectCache cache = (ModelObjectCache) FilteredCollectionData.getDao().getObjectCache();
            cache.silentPut(FilteredCollectionData.class, _collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }

        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {
        if (_isSearch) {
            return; // never write out search collection states to the database
        }

        _readLock.lock();
        try {
            // Skip if already persisted or persistence is suppressed
            if ( !_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        FilteredCollectionData.getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Restores the dirty flag before rethrowing, so a later persist tries the
                        // write again.
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.",
                        getClass().getSimpleName(), _collectionId, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs persist on the injected executor; a SQLException is logged together with this
        // object and is not passed to the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", FilteredCollectionData.this);
                }
            }});
    }
}
