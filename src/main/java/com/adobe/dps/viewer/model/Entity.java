/*
 * Base model object stored through ORMLite, built either by ORMLite through the no-argument
 * constructor or from an EntityDescriptor received from the service. updateWith merges later
 * descriptors under the write lock, records each differing field as a PropertyChange, marks the
 * entity unpersisted and dispatches the changed signal once the lock is released; persist then
 * writes the row only while the persisted flag is clear. Getters take the read lock, and the id
 * and type are split lazily from the composite id. postConstruct must run after injection and
 * before the signal or the publication reference is used, because it creates both from injected
 * factories. Operation tracking and key checks go to an OperationOwnerDelegate, and refresh reuses
 * an in-progress refresh operation.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Entity is the base class for model objects persisted with ORMLite.
 * All Entity state is guarded by a reentrant read/write lock.
 * The id has the form "type::::selfHref".
 */
public class Entity<T extends Entity> implements Persistent, OperationOwner {

    /**
     * Primary key. It starts empty so that splitId can call contains on it before ORMLite or the
     * descriptor constructor fills it.
     */
    @DatabaseField(id = true, columnName = "id")
    protected String _id = "";
    /**
     * Not columns: type and selfHref are derived from _id by splitId on first access.
     */
    protected String _type;
    protected String _selfHref;

    /**
     * Shares the entityQueryIndex with the published and modified columns.
     */
    @DatabaseField(columnName = "entityId", indexName = "entityQueryIndex")
    protected String _entityId;

    /**
     * Foreign column; getPublication reloads the full reference from its DAO on first access,
     * keyed by this reference's entity id.
     */
    @DatabaseField(foreign = true, columnName = "publicationId")
    private UnversionedReference<Publication> _publication;

    /**
     * Filled from the latestVersion link, or in the descriptor constructor from
     * browsePageLatestVersion when that link is present.
     */
    @DatabaseField(columnName = "latestVersion")
    protected String _latestVersionHref;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "version")
    private String _version;

    @DatabaseField(columnName = "published", indexName = "entityQueryIndex")
    private Date _published;

    @DatabaseField(columnName = "created")
    private Date _created;

    @DatabaseField(columnName = "modified", indexName = "entityQueryIndex")
    private Date _modified;

    /**
     * The token is kept as four plain columns, and getEdgeAuthToken rebuilds an EdgeAuthToken from
     * them on demand. setEdgeAuthToken compares timestamp plus duration with the current time in
     * seconds.
     */
    @DatabaseField(columnName = "edgeAuthToken")
    private String _edgeAuthToken;

    @DatabaseField(columnName = "edgeAuthTokenTimestamp")
    private long _edgeAuthTokenTimestamp = 0;

    @DatabaseField(columnName = "edgeAuthTokenDuration")
    private long _edgeAuthTokenDuration = 0;

    @DatabaseField(columnName = "edgeAuthTokenScope")
    private String _edgeAuthTokenScope;

    /**
     * Shell entities get a modified date of the epoch, so the first full descriptor always records
     * a modified change.
     */
    @DatabaseField(columnName = "isShell")
    private boolean _isShell = false;

    /**
     * Created in postConstruct; it stays null until then, yet updateWith dispatches on it when
     * something changes and silent is false.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Getters hold the read lock, while updateWith and setEdgeAuthToken hold the write lock.
     * persist also takes the read lock, so fields cannot change during a write.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * shouldPostConstruct returns the negation of this flag, so postConstruct is requested once
     * per instance.
     */
    protected boolean _hasPostConstructed = false;

    /**
     * True means the database row matches the fields. Any change clears it, and persist sets it
     * before writing.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Set only in the descriptor constructor, from the sideloaded flag; persist writes nothing
     * while it is true.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * The descriptor constructor sets both flags, so entities built from data in memory skip the
     * lazy database load in getPublication.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);

    /**
     * Holds the registered operations and checks modification keys for this entity.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Monitor for refresh, so that looking up the current operation and starting a new one happen
     * as one step per entity.
     */
    protected final Object _refreshLock = new Object();

    /**
     * The four injected fields are filled by Entity$$InjectAdapter.injectMembers and read by
     * refresh, persist, backgroundPersist and postConstruct.
     */
    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    EntityFactory _entityFactory;

    /**
     * Cached wrapper for the token columns; it is cleared or replaced whenever those columns
     * change.
     */
    private EdgeAuthToken _edgeAuthTokenWrapper = null;
    private final boolean _isSideloaded;
    /**
     * Not a column, so it is set only from a descriptor; for entities loaded by ORMLite it is null
     * until updateWith supplies one.
     */
    private String _publicationId;

    /**
     * Looks up an entity by id, first among content elements and then in the table for the given type.
     *
     * @return the entity, or null if none is found
     */
    public static Entity<?> queryForId(final String id, final String type) throws SQLException {
        // Content elements are checked first; the four type-specific tables are searched only if
        // no element matches.
        final ContentElement element = ContentElement.queryById(id, type);
        if (element != null) {
            return element;
        }
        // Any type string other than the four listed returns null.
        switch(type) {
        case "Publication":
            return Publication.getDao().queryForId(id);
        case "Layout":
            return Layout.getDao().queryForId(id);
        case "CardTemplate":
            return CardTemplate.getDao().queryForId(id);
        case "SharedResource":
            return SharedResource.getDao().queryForId(id);
        default:
            return null;
        }
    }

    public Entity() {
        // Marked as persisted so that instances loaded by ORMLite are not written back until they change.
        _persisted.set(true);
        // ORMLite-loaded instances are never treated as sideloaded, so persist can write them once
        // they change.
        _isSideloaded = false;
    }

    public Entity(final EntityDescriptor descr) {
        // Entities built from a descriptor start out fully loaded.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _haveLoadedPublication.set(true);
        _id = getType() + "::::" + descr.selfHref;
        _entityId = descr.entityId;
        _publicationId = descr.publicationId;

        // If both links are present, browsePageLatestVersion wins over latestVersion.
        if (descr.links != null) {
            if (descr.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = descr.links.get("browsePageLatestVersion").href;
            } else if (descr.links.containsKey("latestVersion")) {
                _latestVersionHref = descr.links.get("latestVersion").href;
            }
        }

        _name = descr.name;
        _version = descr.version;
        _published = descr.published;
        _created = descr.created;

        // Converts the descriptor's boxed value to the primitive field.
        _isShell = PrimitiveUtils.safeAssign(descr.isShell);

        // A missing publish date becomes the epoch, so the field is not null after construction.
        if (_published == null) {
            _published = new Date(0);
        }
        // With a shell, a real modified date from a later full descriptor always differs from the
        // epoch, so updateWith records the change.
        if (this._isShell) {
            _modified = new Date(0);
        } else {
            _modified = descr.modified;
        }

        this._edgeAuthToken = descr.edgeAuthToken;
        this._edgeAuthTokenTimestamp = PrimitiveUtils.safeAssign(descr.edgeAuthTokenTimestamp);
        this._edgeAuthTokenDuration = PrimitiveUtils.safeAssign(descr.edgeAuthTokenDuration);
        this._edgeAuthTokenScope = descr.edgeAuthTokenScope;

        _isSideloaded = descr.isSideloaded;
        // Sideloaded entities are flagged unpersisted so that persist skips them.
        _unpersisted.set(_isSideloaded);
    }

    /**
     * Requests that this entity refresh itself.  If this entity is already refreshing, the in-progress operation is returned.
     */
    public EntityRefreshOperation refresh() {
        synchronized(_refreshLock) {
            // Looked up under _refreshLock, so two threads cannot both find no refresh and each
            // start one.
            final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation) currentStateChangingOperation;
            } else {
                final EntityRefreshOperation op = _operationFactory.createEntityRefreshOperation(this);
                try {
                    // A DoubleStartException is only logged; the operation is still returned to
                    // the caller.
                    op.start(_executor);
                } catch (final Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                return op;
            }
        }
    }

    /**
     * Merges the non-null fields of descr and returns the changes it made. Example: if _name is
     * "B" and descr has name "A" and nothing else, one change ("name", "B" to "A") is returned,
     * the entity is marked unpersisted and the signal fires unless silent is true. An unchanged
     * descriptor returns an empty list and touches no flags. A key the delegate rejects throws
     * IllegalArgumentException before any lock is taken.
     */
    public List<PropertyChange<T>> updateWith(final ModificationKey key, final Object source, final EntityDescriptor descr, final boolean silent) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        // Declared outside the try so that the finally block can decide whether to dispatch.
        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        try {
            // Keep track of what's changing so the entity is only marked unpersisted and signalled when something changed
            if (descr.entityId != null && (_entityId == null || !_entityId.equals(descr.entityId))) {
                changes.add(new PropertyChange<T>(this, "entityId", _entityId, descr.entityId, source));
                _entityId = descr.entityId;
            }
            // A new publication id also replaces the publication reference, using the same
            // three-way rule as postConstruct.
            if (descr.publicationId != null && (_publicationId == null || !_publicationId.equals(descr.publicationId))) {
                changes.add(new PropertyChange<T>(this, "publicationId", _publicationId, descr.publicationId, source));
                _publicationId = descr.publicationId;
                // Whenever the publication id changes, the reference is rebuilt the same way as in
                // postConstruct.
                if (this instanceof Publication) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(_entityId, (Publication) this);
                } else if (this instanceof SharedResource) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);
                } else {
                    _publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
                }
            }
            // Only the latestVersion link is checked here; browsePageLatestVersion is honoured
            // only by the constructor.
            if (descr.links != null && (descr.links.get("latestVersion") != null)) {
                final String latestVersionHref = descr.links.get("latestVersion").href;
                if (!latestVersionHref.equals(_latestVersionHref)) {
                    changes.add(new PropertyChange<T>(this, "latestVersion", _latestVersionHref, latestVersionHref, source));
                    _latestVersionHref = latestVersionHref;
                }
            }
            // A null field in the descriptor means "no change", so updateWith cannot clear a field
            // back to null.
            if (descr.name != null && !descr.name.equals(_name)) {
                changes.add(new PropertyChange<T>(this, "name", _name, descr.name, source));
                _name = descr.name;
            }
            if (descr.version != null && !descr.version.equals(_version)) {
                changes.add(new PropertyChange<T>(this, "version", _version, descr.version, source));
                _version = descr.version;
            }
            if (descr.published != null && !descr.published.equals(_published)) {
                changes.add(new PropertyChange<T>(this, "published", _published, descr.published, source));
                _published = descr.published;
            }
            if (descr.created != null && !descr.created.equals(_created)) {
                changes.add(new PropertyChange<T>(this, "created", _created, descr.created, source));
                _created = descr.created;
            }
            if (descr.modified != null && !descr.modified.equals(_modified)) {
                changes.add(new PropertyChange<T>(this, "modified", _modified, descr.modified, source));
                _modified = descr.modified;
            }

            if (descr.edgeAuthToken != null && !descr.edgeAuthToken.equals(_edgeAuthToken)) {
                changes.add(new PropertyChange<T>(this, "edgeAuthToken", _edgeAuthToken, descr.edgeAuthToken, source));
                _edgeAuthToken = descr.edgeAuthToken;
            }
            // The boxed Long is unboxed for the comparison with the primitive field.
            if (descr.edgeAuthTokenTimestamp != null && _edgeAuthTokenTimestamp != descr.edgeAuthTokenTimestamp) {
                changes.add(new PropertyChange<T>(this, "edgeAuthTokenTimestamp", _edgeAuthTokenTimestamp, descr.edgeAuthTokenTimestamp, source));
                _edgeAuthTokenTimestamp = descr.edgeAuthTokenTimestamp;
            }
            if (descr.edgeAuthTokenDuration != null && _edgeAuthTokenDuration != descr.edgeAuthTokenDuration) {
                changes.add(new PropertyChange<T>(this, "edgeAuthTokenDuration", _edgeAuthTokenDuration, descr.edgeAuthTokenDuration, source));
                _edgeAuthTokenDuration = descr.edgeAuthTokenDuration;
            }
            if (descr.edgeAuthTokenScope != null && !descr.edgeAuthTokenScope.equals(_edgeAuthTokenScope)) {
                changes.add(new PropertyChange<T>(this, "edgeAuthTokenScope", _edgeAuthTokenScope, descr.edgeAuthTokenScope, source));
                _edgeAuthTokenScope = descr.edgeAuthTokenScope;
            }
            // Boolean.equals receives the primitive as an autoboxed Boolean, so matching values
            // record no change.
            if (descr.isShell != null && !descr.isShell.equals(_isShell)) {
                changes.add(new PropertyChange<T>(this, "isShell", _isShell, descr.isShell, source));
                _isShell = descr.isShell;
            }
            if (!changes.isEmpty()) {
                // Dropping the cached wrapper makes getEdgeAuthToken rebuild it from the token
                // columns, which may just have changed.
                _edgeAuthTokenWrapper = null;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Listeners run after the write lock is released, so they are not called while this
            // thread holds it.
            if (!changes.isEmpty() && !silent) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    public String getId() {
        // The id itself never changes, but splitId runs on every call; it splits only the first
        // time.
        splitId();
        return _id;
    }

    public String getType() {
        splitId();
        return _type;
    }

    public String getSelfHref() {
        splitId();
        return _selfHref;
    }

    /**
     * Splits the id once. Example: "Article::::/items/a1" gives _type "Article" and _selfHref
     * "/items/a1". An id without the separator leaves both null.
     */
    protected void splitId() {
        synchronized(_id) {
            if (_selfHref == null && _id.contains("::::")) {
                String[] split = _id.split("::::");
                _type = split[0];
                _selfHref = split[1];
            }
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return this._entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return this._latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return this._name;
        } finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
        _readLock.lock();
        try {
            return this._version;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getPublished() {
        _readLock.lock();
        try {
            return this._published;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getCreated() {
        _readLock.lock();
        try {
            return this._created;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getModified() {
        _readLock.lock();
        try {
            return this._modified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Stores, replaces or clears the token. Example: with a stored "contents" token at timestamp
     * 1000 and duration 3600, and a current time of 2000 seconds, 2000 < 4600, so an incoming
     * "thumbnail" token is ignored. A token that expires earlier than a still-valid stored one is
     * also ignored. Null clears all four columns.
     */
    public void setEdgeAuthToken(final EdgeAuthToken edgeAuthToken) {
        _writeLock.lock();
        try {
            // Do not overwrite a token with scope == "contents" and still having a valid timestamp with a thumbnail token
            if (edgeAuthToken != null) {
                if (Objects.equals(_edgeAuthTokenScope, "contents") && Objects.equals(edgeAuthToken.scope, "thumbnail") && (System.currentTimeMillis() / 1000 < _edgeAuthTokenTimestamp + _edgeAuthTokenDuration)) {
                    return;
                }
                // getEdgeAuthToken takes the read lock while this thread holds the write lock;
                // ReentrantReadWriteLock permits that.
                if (getEdgeAuthToken() != null && getEdgeAuthToken().isValid() && edgeAuthToken.timestamp + edgeAuthToken.duration < _edgeAuthTokenTimestamp + _edgeAuthTokenDuration) {
                    return;
                }
            }

            final String edgeAuthTokenString;
            final long edgeAuthTokenTimestamp;
            final long edgeAuthTokenDuration;
            final String edgeAuthTokenScope;

            if (edgeAuthToken != null) {
                // getName also takes the read lock from inside the write lock, which is allowed in
                // the same way.
                DpsLog.d(DpsLogCategory.ENTITLEMENT, "Setting edgeAuthToken on %s: %d:%d:%s", getName(), edgeAuthToken.timestamp, edgeAuthToken.duration, edgeAuthToken.scope);
                edgeAuthTokenString = edgeAuthToken.token;
                edgeAuthTokenTimestamp = edgeAuthToken.timestamp;
                edgeAuthTokenDuration = edgeAuthToken.duration;
                edgeAuthTokenScope = edgeAuthToken.scope;
            } else {
                DpsLog.d(DpsLogCategory.ENTITLEMENT, "Clearing edgeAuthToken on %s", getName());
                edgeAuthTokenString = null;
                edgeAuthTokenTimestamp = 0;
                edgeAuthTokenDuration = 0;
                edgeAuthTokenScope = null;
            }

            // The passed object is cached, so getEdgeAuthToken returns that same instance until
            // the fields change.
            _edgeAuthTokenWrapper = edgeAuthToken;
            _edgeAuthToken = edgeAuthTokenString;
            _edgeAuthTokenTimestamp = edgeAuthTokenTimestamp;
            _edgeAuthTokenDuration = edgeAuthTokenDuration;
            _edgeAuthTokenScope = edgeAuthTokenScope;

            // Only the persisted flag is cleared; no changed signal is dispatched for a token
            // update.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * @return  the Entitlement Token associated with this object if any
     */
    public EdgeAuthToken getEdgeAuthToken() {
        _readLock.lock();
        try {
            // Rebuilt lazily after an ORMLite load or after updateWith cleared the cache; with no
            // token string it returns null.
            if (_edgeAuthTokenWrapper == null && _edgeAuthToken != null) {
                _edgeAuthTokenWrapper = new EdgeAuthToken(_edgeAuthToken, _edgeAuthTokenTimestamp, _edgeAuthTokenDuration, _edgeAuthTokenScope);
            }
            return _edgeAuthTokenWrapper;
        } finally {
            _readLock.unlock();
        }
    }

    public Boolean isShell() {
        _readLock.lock();
        try {
            return this._isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return  returns the _publication property loaded from the DB
     */
    public UnversionedReference<Publication> getPublication() {
        // The first caller reloads the reference from the database, and later callers skip the
        // load. Locking on the flag makes concurrent first callers wait for that load.
        // _publication must already hold a reference, set by ORMLite or postConstruct, before the
        // first call.
        synchronized(_haveLoadedPublication) {
            if (!_haveLoadedPublication.getAndSet(true)) {
                try {
                    // All access to the UnversionedReference DAO is serialized on this shared
                    // lock.
                    synchronized(UnversionedReference.DATABASE_LOCK) {
                        _publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
                    }
                } catch(SQLException e) {
                    // On failure the flag stays set, so the load is not retried and the existing
                    // reference is returned.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _publication;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return The changed signal, which fires when the model object changes.
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    @Override
    public void postConstruct() {
        // Must run after injection: the signal and the publication reference both come from
        // injected factories.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        // A reference already loaded by ORMLite is kept; one is built only when none exists.
        if (_publication == null) {
            // A Publication references itself by its entity id; SharedResources use the bare publication id,
            // everything else prefixes it with urn:
            if (this instanceof Publication) {
                this._publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
            } else {
                final String publicationId = _publicationId;
                // Without a publication id, a non-Publication entity keeps a null reference.
                if (publicationId != null) {
                    if (this instanceof SharedResource) {
                        this._publication = _entityFactory.getOrCreateUnversionedReference(publicationId, null);
                    } else {
                        this._publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        // The read lock keeps fields from changing during the write. getAndSet(true) makes
        // concurrent calls write at most once; a failed write clears the flag again.
        // tryLock takes it past a writer queued behind another reader: a batch persists while it
        // holds the database lock, which that reader may be waiting for, so queuing would deadlock.
        if (!_readLock.tryLock()) {
            _readLock.lock();
        }
        try {
            // The row is written only if it was marked changed and the entity is not sideloaded.
            // Example: after updateWith clears the flag, the first persist flips it and writes,
            // and a second call finds it set and returns.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized(getDatabaseLock()) {
                    try {
                        getInternalDao().createOrUpdate((T) this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
                // Logged only after a write succeeds; a failed write throws before reaching this.
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), this._id, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs persist on the injected executor. A SQLException is logged there and not passed
        // back to the caller.
        _executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
                }
            }
        });
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        // Operation bookkeeping is handled entirely by the delegate.
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(final Operation<?> op) {
        _operationOwnerDelegate.registerOperation(op);
    }

    @Override
    public void operationComplete(final Operation<?> op) {
        _operationOwnerDelegate.operationComplete(op);
    }

    @Override
    public boolean validateKey(final ModificationKey key) {
        // updateWith calls this first, so only holders of a key the delegate accepts can modify
        // the entity.
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public String toString() {
        // Example: "…Article:Article::::/items/a1 [shell]" for a shell entity.
        final String result = getClass().getName() + ":" + getId();
        return isShell() ? result + " [shell]" : result;
    }

    public boolean isSimilar(final EntityDescriptor desc) {
        // Here similarity is the same test as isSame.
        return isSame(desc);
    }

    public boolean isSame(final EntityDescriptor desc) {
        // True when the descriptor's selfHref gives this entity's id and the versions match;
        // Objects.equals makes two null versions count as equal.
        return getId().equals(getType() + "::::" + desc.selfHref) && Objects.equals(getVersion(), desc.version);
    }

    /**
     * Determines whether this entity is "versioned", i.e. whether there can be more than one version of it
     * (objects with the same entity id but different versions) in a given Publication.
     * Filtered collections, views, publications and shared resources are not versioned; all other types are.
     */
    public boolean isVersioned() {
        // The entity's kind is taken from EntityType.parse, and only the four kinds listed count
        // as unversioned.
        switch(EntityType.parse(this)) {
        case FILTERED_COLLECTION:
        case VIEW:
        case PUBLICATION:
        case SHARED_RESOURCE:
            return false;
        default:
            return true;
        }
    }

    /**
     * persist synchronizes on the object returned here around its DAO write.
     */
    protected Object getDatabaseLock() {
        return null;
    }

    /**
     * persist writes this entity through the DAO returned here with createOrUpdate.
     */
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * Parses a descriptor from a JSON stream; this version reads nothing and returns null.
     */
    public EntityDescriptor jsonToDescriptor(final InputStream inputStream) throws EntityDeliveryServiceParserException {
        return null;
    }
}
