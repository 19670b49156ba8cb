/*
 * Models one entitlement record, stored through ORMLite in a table keyed by product id. An object
 * is built either from an EntitlementDescriptor or by the persistence layer, and a read-write lock
 * guards access to its fields. The sources list is kept as a single comma-joined string. One
 * static Dao, created lazily from the statically injected PersistenceManager, serves persist,
 * unpersist and postConstruct. postConstruct registers the object in the Dao's ModelObjectCache.
 * Objects without an access ticket are never persisted, deleted or cached.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Represents an entitlement to a product.
 * 
 * @hide
 */
@DatabaseTable
public class Entitlement implements Persistent
{
    /**
     * Shared by every instance; getDao creates it on first use and returns the same Dao after
     * that.
     */
    static Dao<Entitlement, String> _dao;

    /**
     * Static, so it is set once by static injection rather than per object; getDao needs it before
     * its first call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * The product id is the primary key, so createOrUpdate replaces any row that has the same
     * product id.
     */
    @DatabaseField(id = true, columnName = "productId")
    private String _productId = null;

    /**
     * Comma-joined list of sources, or null when there are none.
     */
    @DatabaseField(columnName = "sources")
    private String _sources = null;

    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId = null;

    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType = null;

    @DatabaseField(columnName = "duration")
    private long _duration = 0;

    @DatabaseField(columnName = "timeStamp")
    private long _timeStamp = 0;

    @DatabaseField(columnName = "accessTicket")
    private String _accessTicket = null;

    @DatabaseField(columnName = "signature")
    private String _signature = null;

    @DatabaseField(columnName = "signingKeyId")
    private String _signingKeyId = null;

    /**
     * Getters, isExpired and persist take the read lock; setSources and unpersist take the write
     * lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();

    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Serializes this object's database calls; persist holds only the shared read lock, so two
     * concurrent persist calls are kept apart by this monitor.
     */
    private final Object _persistenceLock = new Object();

    // Other properties

    private boolean _hasPostConstructed = false;

    /**
     * Captures the corresponding Dao from the persistence manager.
     * 
     * @return The Dao.
     * @throws SQLException On database error.
     */
    public static Dao<Entitlement, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Entitlement.class);
        }

        return _dao;
    }

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads from the table.
     */
    Entitlement()
    {
    }

    /**
     * Creates an entitlement object from an {@link EntitlementDescriptor}.
     * 
     * @param data The entitlement data. Maybe null under error conditions.
     */
    public Entitlement(EntitlementDescriptor data)
    {
        if (data != null)
        {
            this._productId = data.productId;
            this._subscriberId = data.subscriberId;
            this._subscriberType = data.subscriberType;
            this._duration = data.duration;
            this._timeStamp = data.timeStamp;
            this._accessTicket = data.accessTicket;
            this._signature = data.signature;
            this._signingKeyId = data.signingKeyId;
            this.setSources(data.sources);
        }
        else
        {
            // A null descriptor gives an object with no access ticket; setting the flag means
            // shouldPostConstruct reports it as already done.
            _hasPostConstructed = true;
        }
    }

    /**
     * Returns true if this object is actually an entitlement. Certain error conditions may lead to this method returning false.
     * 
     * @return True or false.
     */
    public boolean isEntitlement()
    {
        // Only the access ticket decides this; the product id and the other fields are not
        // checked.
        return _accessTicket != null;
    }

    public void setSources(List<String> sources)
    {
        _writeLock.lock();

        try
        {
            // An empty list is stored as null, so getSources returns an empty list for both null
            // and empty input.
            if (sources == null || sources.isEmpty())
            {
                _sources = null;
            }
            else
            {
                // For example, the list [a, b] is stored as the string "a,b".
                _sources = Joiner.on(',').join(sources);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public String getProductId()
    {
        _readLock.lock();

        try
        {
            return _productId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSubscriberId()
    {
        _readLock.lock();

        try
        {
            return _subscriberId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSubscriberType()
    {
        _readLock.lock();

        try
        {
            return _subscriberType;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAccessTicket()
    {
        _readLock.lock();

        try
        {
            return _accessTicket;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSignature()
    {
        _readLock.lock();

        try
        {
            return _signature;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getSigningKeyId()
    {
        _readLock.lock();

        try
        {
            return _signingKeyId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<String> getSources()
    {
        _readLock.lock();

        try
        {
            // Builds a new mutable list on each call, so changing it does not change the stored
            // string; "a,b" gives [a, b].
            return _sources != null ? Lists.newArrayList(Splitter.on(',').split(_sources)) : new ArrayList<String>();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String toString()
    {
        // Returns the access ticket, so it is null for an object that is not an entitlement.
        return _accessTicket;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hashCode(_productId, _accessTicket);
    }

    @Override
    public boolean equals(Object input)
    {
        boolean result = false;

        if (input instanceof Entitlement)
        {
            Entitlement other = (Entitlement)input;

            // Equal when both the product id and the access ticket match, two nulls counting as a
            // match; the other fields are ignored.
            if (Objects.equal(this._productId, other._productId) && Objects.equal(this._accessTicket, other._accessTicket))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true if this entitlement is expired.
     * 
     * @return True or false.
     */
    public boolean isExpired()
    {
        _readLock.lock();

        try
        {
            boolean result;

            long currentTime = System.currentTimeMillis();

            // Compares the time elapsed since the timestamp with the duration; since
            // currentTimeMillis is in milliseconds, both fields must be too. With timestamp 1000
            // and duration 500, the entitlement is expired at 1501 but not at 1500.
            result = currentTime - _timeStamp > _duration;

            return result;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        // Objects without an access ticket are left uncached, and their flag stays as it was.
        if (isEntitlement())
        {
            // It's time to add ourselves to the cache.
            this._hasPostConstructed = true;

            try
            {
                Dao<Entitlement, String> dao = getDao();

                // The Dao's object cache is cast to ModelObjectCache, and this object is put into
                // it under its product id.
                ModelObjectCache mocache = (ModelObjectCache)dao.getObjectCache();

                mocache.silentPut(Entitlement.class, _productId, this);
            }
            catch (SQLException e)
            {
                // The failure is only logged; the flag is already set, so shouldPostConstruct
                // returns false afterwards and the cache step is not retried.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
            }
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        // True until postConstruct caches this object or a null descriptor built it.
        return !this._hasPostConstructed;
    }

    @Override
    public void persist()
    {
        if (isEntitlement())
        {
            // Holding the read lock stops setSources and unpersist from running while the row is
            // written.
            _readLock.lock();

            try
            {
                synchronized (_persistenceLock)
                {
                    try
                    {
                        // Inserts a new row or overwrites the existing one with this product id; a
                        // database error is logged rather than thrown.
                        getDao().createOrUpdate(this);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
                    }
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    public void unpersist()
    {
        if (isEntitlement())
        {
            // The write lock blocks the getters and persist until the delete has finished.
            _writeLock.lock();

            try
            {
                synchronized (_persistenceLock)
                {
                    try
                    {
                        // Deletes the row by its id, which is the product id; the returned row
                        // count is ignored, and a database error is only logged.
                        getDao().delete(this);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
                    }
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }
}
