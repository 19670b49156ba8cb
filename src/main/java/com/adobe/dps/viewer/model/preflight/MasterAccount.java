/*
 * Stores a master account as one ORMLite row holding its id, its title, and serialized lists of
 * permissions and publications. The Dao is created lazily from the statically injected
 * PersistenceManager. postConstruct puts the instance in the Dao's object cache and subscribes to
 * each publication's logo signal, so that a logo change re-arms persistence. persist writes under
 * the read lock and a class-wide database lock, and backgroundPersist runs the same call on the
 * injected executor. Accounts sort by title, ignoring case.
 */
package com.adobe.dps.viewer.model.preflight;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
    @DatabaseField(columnName = "id", id=true)
    private String _id;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _permissions;

    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
    private ArrayList<PreflightPublication> _publications;

    /**
     * Shared by every instance and created on the first getDao call, so static injection must have
     * set _persistenceManager before then.
     */
    static Dao<MasterAccount, String> _dao;
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    BackgroundExecutor _executor;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    private boolean _hasPostConstructed;

    /**
     * Serializes createOrUpdate calls across all MasterAccount instances.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * True once the current state is written, and cleared by a failed write or a publication logo
     * change.
     */
    protected final AtomicBoolean _persisted;
    private final AtomicBoolean _unpersisted;

    public static Dao<MasterAccount, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(MasterAccount.class);
        }
        return _dao;
    }

    public MasterAccount() {
        _lock.writeLock();
        _hasPostConstructed = false;
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);
    }

    public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        _lock.writeLock();
        _hasPostConstructed = false;
        _persisted = new AtomicBoolean(false);
        _unpersisted = new AtomicBoolean(false);

        _id = id;
        _title = title;
        _permissions = permissions;
        _publications = publications;
    }

    public String getTitle() {
        return _title;
    }

    public List<String> getPermissions() {
        return _permissions;
    }

    public List<PreflightPublication> getPublications() {
        return _publications;
    }

    /**
     * The flag is set before the cache put, so shouldPostConstruct returns false even if the put
     * fails. The loop needs a non-null publication list.
     */
    public void postConstruct() {
        _hasPostConstructed = true;
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
        }

        for (PreflightPublication pub : _publications) {
            pub.getLogoChangedSignal().add(_publicationsChangedHandler);
        }
    }

    /**
     * Clearing _persisted lets the next persist call write the row again with the new logo data.
     */
    private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
        @Override
        public void onDispatch(String logoUrl) {
            _persisted.set(false);
        }
    };

    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the write before it happens, so when two threads call persist
            // together only one runs createOrUpdate. An account whose _unpersisted flag is set is
            // never written.
            if (_persisted.getAndSet(true) || _unpersisted.get()) {
                return;
            }

            try {
                synchronized(DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
            } catch (SQLException e) {
                // Resetting the flag lets a later persist retry the write.
                _persisted.set(false);
                throw e;
            }

            DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
                }
            }
        });
    }

    @Override
    public int compareTo(MasterAccount acc) {
        // Titles must be non-null. For example, "alpha" sorts before "Beta".
        return _title.compareToIgnoreCase(acc._title);
    }
}
