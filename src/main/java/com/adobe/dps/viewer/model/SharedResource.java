/*
 * Models a persisted ORMLite row for a set of resources referenced from dynamic content, tracking
 * its local and temp directories, manifest JSON link, timestamps and a download-state bit set.
 * Getters take the read lock and setters take the write lock. Most setters clear _persisted only
 * when a value really changes and leave saving to other code. A manifest change is announced
 * through _changedSignal after the lock is released. The getOrCreate methods reuse the current
 * state-changing operation when it has the requested type and otherwise ask the operation factory
 * for a new one.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.model.vo.SharedResourceDescriptor;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperation;
import com.adobe.dps.viewer.operation.download.SharedResourceJsonDownloadOperation;
import com.adobe.dps.viewer.operation.download.SharedResourceJsonParseOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A <code>SharedResource</code> represents a collection of resources which are referenced from a
 * {@link DynamicContent}.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Persistent, Purgeable {

	static Dao<SharedResource, String> _dao;

	/**
	 * Creates the DAO on the first call through the injected persistence manager, with table name
	 * "SharedResource", and returns the cached one afterwards. Static injection must have filled
	 * _persistenceManager before this is called.
	 */
	public static Dao<SharedResource, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
		}
		return _dao;
	}

	/**
	 * The masks are bits OR-ed into _downloadFlags: NOTHING is 0 and the others are 1, 2, 4 and 8.
	 * For example, JSON plus JSON_RESOURCES gives 2 | 4 = 6.
	 */
	public enum DownloadPart {
		NOTHING(0), DOWNLOAD_INITIATED(1), JSON(1 << 1), JSON_RESOURCES(1 << 2), PURGE_IN_PROGRESS(1 << 3);

		public final int mask;

		private DownloadPart(int mask) {
			this.mask = mask;
		}
	}

	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	static SignalFactory _signalFactory;

	/**
	 * A single monitor shared by every instance and returned from getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();

	// Database Fields
	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;
	@DatabaseField(columnName = "manifestJsonHref")
	protected String _manifestJsonHref;
	@DatabaseField(columnName = "lastModified")
	private String _lastModified;

	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	/**
	 * Starts at 0, meaning no part has been downloaded.
	 */
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = DownloadPart.NOTHING.mask;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * Makes the check-then-create step in each getOrCreate method atomic for this instance.
	 */
	private final Object _stateChangingOperationLock = new Object();

	private ManifestJsonDescriptor _manifestJson = null;
	/**
	 * Built lazily by getSymbolicLinkTo. It is volatile so that a value set under the read lock is
	 * visible to other threads.
	 */
	private volatile File _symbolicLinkTo = null;

	/**
	 * Each instance gets its own signal from the static factory, so construction fails if static
	 * injection has not run.
	 */
	private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();

	/**
	 * Must be present for ORMLite
	 */
	SharedResource() {
		// Empty
	}

	/**
	 * A random UUID becomes the local storage id and names both directories. _root is placed under
	 * the external files dir. _tempRoot is placed under the external cache dir, or under the
	 * internal cache dir when the external one is null. For an id "u", the two paths end in
	 * ".../u".
	 */
	public SharedResource(SharedResourceDescriptor descriptor) {
		super(descriptor);
		this._localStorageId = UUID.randomUUID().toString();

		File baseRoot = MainApplication.getAppContext().getExternalFilesDir(null);
		_root = new File(baseRoot, _localStorageId);

		File tempRoot = MainApplication.getAppContext().getExternalCacheDir();
		if (tempRoot == null) {
			DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
			tempRoot = MainApplication.getAppContext().getCacheDir();
		}
		this._tempRoot = new File(tempRoot, _localStorageId);
		this._manifestJsonHref = descriptor.selfHref;
		this._lastModified = descriptor.lastModified;
	}

	/**
	 * Registers this object in the DAO's object cache under its id. A SQLException is only logged,
	 * and the object then stays out of the cache.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		try {
			ModelObjectCache objectCache = (ModelObjectCache) getInternalDao().getObjectCache();
			objectCache.silentPut(SharedResource.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
		}
	}

	public void setManifestJson(final ModificationKey modificationKey, final Object dispatcher,
			final ManifestJsonDescriptor newValue) {
		// The key is checked before any lock is taken, so an invalid key changes nothing.
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		final List<PropertyChange<SharedResource>> propertyChanges = new ArrayList<PropertyChange<SharedResource>>();
		this._writeLock.lock();
		try {
			// The comparison is by reference, so an equal but distinct descriptor still counts as
			// a change. _manifestJson is not a database field, so unlike the other setters this
			// one does not clear _persisted.
			if (newValue != this._manifestJson) {
				final Object oldValue = this._manifestJson;
				propertyChanges.add(new PropertyChange<SharedResource>(this, "manifestJson", oldValue, newValue,
						dispatcher));

				this._manifestJson = newValue;
			}
		} finally {
			this._writeLock.unlock();
		}
		// Dispatching after unlock means listeners never run while this object's write lock is
		// held.
		if (!propertyChanges.isEmpty()) {
			_changedSignal.dispatch(propertyChanges);
		}
	}

	public ManifestJsonDescriptor getManifestJson() {
		this._readLock.lock();
		try {
			return this._manifestJson;
		} finally {
			this._readLock.unlock();
		}
	}

	@Override
	protected Dao<SharedResource, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	public String getManifestJsonHref() {
		this._readLock.lock();
		try {
			return this._manifestJsonHref;
		} finally {
			this._readLock.unlock();
		}
	}

	@Override
	public File getRoot() {
		this._readLock.lock();
		try {
			return _root;
		} finally {
			this._readLock.unlock();
		}
	}

	public File getTempRoot() {
		this._readLock.lock();
		try {
			return _tempRoot;
		} finally {
			this._readLock.unlock();
		}
	}

	/**
	 * Determines whether the full SharedResource has been installed, i.e. whether its JSON resources have been
	 * downloaded.
	 */
	public boolean isInstalled() {
		_readLock.lock();
		try {
			// Only the JSON_RESOURCES bit matters here. Flags of 4 or 6 count as installed, but 2
			// does not.
			return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Tells whether the given part has been downloaded. If there are multiple parts, it will return <code>true</code>
	 * only if all of the parts are downloaded.
	 * 
	 * @param part
	 *            the part of interest
	 * @return <code>true</code> if the part (or all parts if this is an array) have been downloaded. Otherwise
	 *         <code>false</code>
	 */
	public boolean isDownloaded(DownloadPart... part) {
		_readLock.lock();
		try {
			// An empty argument list is rejected. Listed parts must all be set. A NOTHING part
			// returns true at once when no flag is set, and false at once otherwise.
			if (part.length == 0)
				throw new IllegalArgumentException("Must specify at least one part");
			// Example: with flags 6, asking for (JSON, JSON_RESOURCES) finds both bits set and
			// returns true, while asking for DOWNLOAD_INITIATED gives 6 & 1 = 0 and returns false.
			for (DownloadPart downloadPart : part) {
				switch (downloadPart) {
				case NOTHING:
					if (_downloadFlags == 0)
						return true;
					return false;
				case DOWNLOAD_INITIATED:
				case JSON:
				case JSON_RESOURCES:
				case PURGE_IN_PROGRESS:
					if ((_downloadFlags & downloadPart.mask) == 0)
						return false;
					break;
				default:
					throw new IllegalArgumentException("Unhandled download part: " + downloadPart);
				}
			}
			return true;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Marks part as downloaded.
	 */
	public void setDownloaded(ModificationKey modificationKey, DownloadPart... part) {
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		_writeLock.lock();
		try {
			// The old value is kept so that _persisted is cleared only when the parts together
			// actually changed the flags. An empty part list changes nothing.
			int oldFlags = _downloadFlags;
			for (DownloadPart downloadPart : part) {
				switch (downloadPart) {
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					// These parts replace the whole flag set rather than adding a bit. Flags 6
					// followed by DOWNLOAD_INITIATED become 1, and the parts are applied in
					// argument order.
					_downloadFlags = downloadPart.mask;
					break;
				case JSON:
				case JSON_RESOURCES:
					// Example: flags 8, meaning a purge is in progress, followed by JSON first
					// drop to 0 and then become 2. Flags 1 followed by JSON become 3.
					if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
						// we are about to download JSON, therefore, the purge
						// must have been stopped
						_downloadFlags = DownloadPart.NOTHING.mask;
					}
					_downloadFlags |= downloadPart.mask;
					break;
				default:
					throw new IllegalArgumentException("Unhandled install part: " + downloadPart);
				}
			}
			if (oldFlags != _downloadFlags) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public File getSymbolicLinkTo() {
		_readLock.lock();
		try {
			// The path is built once from the external files dir and the local storage id, then
			// reused. It matches the form the descriptor constructor gives _root.
			if (_symbolicLinkTo == null) {
				File parentDir = null;
				String filename = getLocalStorageId();

				parentDir = MainApplication.getAppContext().getExternalFilesDir(null);

				_symbolicLinkTo = new File(parentDir, filename);
			}
			return _symbolicLinkTo;
		} finally {
			_readLock.unlock();
		}
	}

	public String getLastModified() {
		_readLock.lock();
		try {
			return _lastModified;
		} finally {
			_readLock.unlock();
		}
	}

	public void setLastModified(String lastModified) {
		_writeLock.lock();
		try {
			// A null argument throws NullPointerException here. An unchanged value leaves
			// _persisted alone.
			if (!lastModified.equals(_lastModified)) {
				_lastModified = lastModified;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	public void setEntityId(String entityId) {
		_writeLock.lock();
		try {
			// Only the first assignment while _entityId is null takes effect, and later calls are
			// ignored.
			if (_entityId == null) {
				_entityId = entityId;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public void setLatestVersionHref(String latestVersionHref) {
		_writeLock.lock();
		try {
			// This works like setLastModified: a null argument throws, and only a different href
			// clears _persisted.
			if (!latestVersionHref.equals(_latestVersionHref)) {
				_latestVersionHref = latestVersionHref;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
			Collection collection, DynamicContent content) throws IOException {
		// If another kind of state-changing operation is current, a new JSON download operation is
		// still created, and the current one is not returned.
		synchronized (_stateChangingOperationLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonDownloadOperation) {
				return (SharedResourceJsonDownloadOperation) op;
			} else {
				return _operationFactory.createSharedResourceJsonDownloadOperation(collection,
						content, this);
			}
		}
	}

	public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
		synchronized (_stateChangingOperationLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceJsonParseOperation) {
				return (SharedResourceJsonParseOperation) op;
			} else {
				return _operationFactory.createSharedResourceJsonParseOperation(this);
			}
		}
	}

	public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
			FileListDownloadOperation.DownloadTaskProgressListener callback) throws IOException {
		synchronized (_stateChangingOperationLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof SharedResourceDownloadOperation) {
				return (SharedResourceDownloadOperation) op;
			} else {
				return _operationFactory.createSharedResourceDownloadOperation(this, callback);
			}
		}
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return null;
	}

	@Override
	public String toString() {
		return "[SharedResource " + getId() + " -- " + hashCode() + "]";
	}

	@Override
	public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
		if (!validateKey(modificationKey))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		_writeLock.lock();
		try {
			// The key is validated first. Writing the same time again leaves _persisted set.
			if (this._lastAccessedTime != lastAccessedTime) {
				this._lastAccessedTime = lastAccessedTime;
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

	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String getType() {
		// Matches the table name passed to createDao in getDao.
		return "SharedResource";
	}
}
