/*
 * Stores an article's link to a shared resource as a row through an ORMLite DAO. The DAO is built
 * lazily from the statically injected persistence manager, so static injection must be done before
 * getDao or persist runs.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {
    static Dao<ArticleSharedResource, Integer> _dao;

    static @Inject PersistenceManager _persistenceManager;

    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    ArticleSharedResource() {}

    public ArticleSharedResource(Article article, Resource resource,
            UnversionedReference<SharedResource> sharedResourceRef) {
        super(article, resource, sharedResourceRef);
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet lets only the first call write; a failed write resets the flag so a later
            // persist retries.
            if (!_persisted.getAndSet(true)) {
                // Nothing is written once _unpersisted is set.
                if (!_unpersisted.get()) {
                    // DATABASE_LOCK serialises writes to this table across all instances.
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
