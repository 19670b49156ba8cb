package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This class represents a file reference between a {@link DynamicContent} and a {@link SharedResource}
 * (and the path back to the {@link com.adobe.dps.viewer.model.vo.Resource} the {@link SharedResource} contains
 * if the {@link SharedResource} doesn't have the correct file name at run-time)
 *
 */
public abstract class DynamicContentSharedResource implements Persistent, OperationOwner {

    /**
     * Filled in by the generated members injector, not by either constructor, so these stay null
     * until injection runs. postConstruct needs _sharedResourceUtils and _signalFactory already
     * set.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /** The ID for this object in the database */
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * The file that was used when constructing the symbolic file link that may or may not match the filename of
     * the shared resource (depends on whether the file name for the resource in the workspace changed)
     */
    @DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;

    /** Whether or not post constructing has happened */
    private boolean _hasPostConstructed = false;

    /** The accompanying Resource object (needed for its internal reference to the location of the file on disk) */
    private Resource _resource = null;

    /** The read-write lock for this object */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /** The read lock for this object */
    protected final Lock _readLock;

    /**
     * Operation tracking is delegated here; the OperationOwner methods below forward to it
     * unchanged.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate;
    /**
     * True for rows rebuilt by ORM Lite through the no-arg constructor, false for objects built
     * with the convenience constructor.
     */
    protected final AtomicBoolean _persisted;
    protected final AtomicBoolean _unpersisted;
    /**
     * Makes the reload of _sharedResource from the database happen at most once. It is also the
     * monitor that getSharedResource holds during that reload.
     */
    private final AtomicBoolean _hasLoadedSharedResource;

    /** The parent dynamic content object */
    @DatabaseField(columnName = "dynamicContent", index = true, uniqueCombo = true, foreign = true)
    protected DynamicContent _dynamicContent;

    /** The parent shared resource object */
    @DatabaseField(columnName = "sharedResource", uniqueCombo = true, foreign = true)
    private UnversionedReference<SharedResource> _sharedResource;

    /**
     * Default constructor - DO NOT USE - used by ORM Lite to enable object relational mapping
     */
    DynamicContentSharedResource() {
        _lock.writeLock();
        _readLock = _lock.readLock();
        _operationOwnerDelegate = new OperationOwnerDelegate(null);
        _persisted = new AtomicBoolean();
        _unpersisted = new AtomicBoolean();
        _hasLoadedSharedResource =  new AtomicBoolean();
        // Rows rebuilt by ORM Lite already exist in the database, so they start marked as
        // persisted.
        _persisted.set(true);
    }

    /**
     * Convenience constructor
     * @param dynamicContent The parent content container
     * @param resource The {@link Resource} for that {@link DynamicContent}
     * @param sharedResource The parent shared resource object
     */
    public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        _lock.writeLock();
        _readLock = _lock.readLock();
        _operationOwnerDelegate = new OperationOwnerDelegate(null);
        _persisted = new AtomicBoolean();
        _unpersisted = new AtomicBoolean();
        _hasLoadedSharedResource =  new AtomicBoolean();
        _dynamicContent = dynamicContent;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    @Override
    public boolean shouldPostConstruct() {
        // True until postConstruct has run once on this object.
        return !_hasPostConstructed;
    }

    /**
     * Get the shared resource
     * @return Our shared resource
     */
    public UnversionedReference<SharedResource> getSharedResource() {
        synchronized (_hasLoadedSharedResource) {
            // getAndSet flips the flag before the query runs, so a later call never retries the
            // load, even when the query failed.
            if (!_hasLoadedSharedResource.getAndSet(true)) {
                // If we have a shared resource that is not loaded
                if (_sharedResource != null) {
                    // All UnversionedReference database access is serialized on its shared lock.
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        // Load the shared resource from the database
                        try {
                            // ORM Lite fills a foreign field with only its id, so the full row is
                            // queried by that id. If no row matches, queryForId returns null and
                            // that null is kept.
                            _sharedResource =
                                    UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
                        } catch (SQLException e) {
                            // On failure the id-only reference stays in place and the error is
                            // only logged.
                            DpsLog.e(DpsLogCategory.DATABASE, e);
                        }
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _sharedResource;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the {@link File} from which the symbolic link was created
     * @return The {@link File} from which the symbolic link was created
     */
    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {

        // We have been post constructed
        _hasPostConstructed = true;

        // If we don't have a the file from which we created the symbolic link to yet
        if (_symbolicLinkFrom == null) {
            // Only computed when no value was loaded from the database, so a stored link source
            // survives reloads.
            _symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
        }

        // Create a signal
        _signalFactory.createSignal();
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
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
