/*
 * Hands out ORMLite DAOs that share one connection source and one model object cache, and wraps
 * them so every call runs a UI-thread check first. createDao(clazz, idClazz) makes sure the table
 * exists, builds the DAO and installs the shared cache. The String-keyed overloads wrap that DAO
 * in CacheDao or EntityDao, which forward each Dao method to it, and only queryForId looks in the
 * cache before going to the database. The manager's fields are set by injection, so it must come
 * from the injector before any method is called.
 */
package com.adobe.dps.viewer.persistence;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.utils.performance.DpsUIThreadCatcher;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph, so every DAO it creates holds the same _modelObjectCache
 * instance.
 */
@Singleton
public class PersistenceManager {

    /**
     * Package-visible so the injection adapter in this package can assign it directly; null until
     * members are injected.
     */
    @Inject
    ApplicationOpenHelper _helper;
    
    @Inject
    ModelObjectCache _modelObjectCache; 

    /**
     * Empty on purpose: the injector calls it and then sets both fields, so nothing here may use
     * them.
     */
    @Inject
    public PersistenceManager() {
    }

    /**
     * Used by both wrapping overloads; any SQLException from table creation or DAO creation
     * reaches the caller.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClazz)
            throws SQLException {
        ConnectionSource source = _helper.getConnectionSource();
        // Runs on every call and does nothing if the table already exists, so the first query on a
        // fresh database finds its table.
        TableUtils.createTableIfNotExists(source, clazz);
        Dao<T, ID> ret = DaoManager.createDao(source, clazz);
        // Installing the shared cache is what lets CacheDao.queryForId find objects that were
        // written or read through any DAO from this manager.
        ret.setObjectCache(_modelObjectCache);
        return ret;

    }

    /**
     * Removes every row of the table for the class. A SQLException is logged under the database
     * category and not rethrown, so the method returns normally either way.
     */
    public void clearTable(Class<?> clazz) {
        try {
            TableUtils.clearTable(_helper.getConnectionSource(), clazz);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
        }
    }

    /**
     * The id type is fixed to String, so it suits only classes whose id field is a String; the
     * result has the UI-thread check and the cache-first id lookup.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        return new CacheDao<T, String>(createDao(clazz, String.class), clazz);
    }

    /**
     * Same as the single-argument overload, but wraps the DAO in EntityDao and keeps the given
     * class name with it.
     */
    public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String className) throws SQLException {
        return new EntityDao<T>(createDao(clazz, String.class), clazz, className);
    }

    /**
     * Behaves as CacheDao for Entity subclasses with String ids, also holding the class name
     * passed to createDao.
     */
    public static class EntityDao<T extends Entity> extends CacheDao<T, String> {
        private static final String DELIMITER = "::::";
        private String _className;

        public EntityDao(Dao<T, String> d, Class<T> clazz, String className) {
            super(d, clazz);
            _className = className;
        }

        /**
         * Goes straight to CacheDao.queryForId, so lookups are cache-first here too.
         */
        @Override
        public T queryForId(String id) throws SQLException {
            return super.queryForId(id);
        }

    }

    /**
     * Implements the whole Dao interface by forwarding to a wrapped DAO, calling
     * DpsUIThreadCatcher.catchMeIfYouCan before each call. queryForId is the only method with
     * logic of its own.
     */
    public static class CacheDao<T, ID> implements Dao<T, ID> {

        /**
         * The DAO that does all the work; for instances from createDao it already has the shared
         * cache installed.
         */
        private Dao<T, ID> _dao;
        /**
         * Class key used to look up objects in the cache, because the cache stores entries per
         * class and id.
         */
        private Class<T> _clazz;

        public CacheDao(Dao<T, ID> d, Class<T> clazz) {
            _dao = d;
            _clazz = clazz;
        }

        /**
         * Looks up (_clazz, id) in the DAO's cache and returns that object without touching the
         * database. Example: after an object with id "a1" is created through any manager DAO,
         * queryForId("a1") comes from the cache, and an id never seen goes to SQL. The cache is
         * non-null for DAOs from createDao, which always install one.
         */
        public T queryForId(ID id) throws SQLException {
            // Runs before the cache lookup, so even a cache hit on the UI thread is caught.
            DpsUIThreadCatcher.catchMeIfYouCan();
            ObjectCache cache = getObjectCache();
            T objInCache = cache.get(_clazz, id);
            if (objInCache != null) {
                return objInCache;
            }
            // On a miss the wrapped DAO queries the table, and because it holds the same cache,
            // later lookups of this id can be served from the cache.
            return _dao.queryForId(id);
        }

        /**
         * The remaining methods follow one pattern: check the calling thread, then return whatever
         * the wrapped DAO returns, and let its SQLException propagate.
         */
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFirst(preparedQuery);
        }

        public List<T> queryForAll() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForAll();
        }

        public List<T> queryForEq(String fieldName, Object value) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForEq(fieldName, value);
        }

        public List<T> queryForMatching(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatching(matchObj);
        }

        public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatchingArgs(matchObj);
        }

        public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValues(fieldValues);
        }

        public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValuesArgs(fieldValues);
        }

        public T queryForSameId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForSameId(data);
        }

        /**
         * The builder belongs to the wrapped DAO, so running a query through the builder's own
         * methods reaches that DAO directly instead of this wrapper; passing its prepared query to
         * query() here keeps the thread check.
         */
        public QueryBuilder<T, ID> queryBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryBuilder();
        }

        public UpdateBuilder<T, ID> updateBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateBuilder();
        }

        public DeleteBuilder<T, ID> deleteBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteBuilder();
        }

        public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.query(preparedQuery);
        }

        /**
         * Written through the wrapped DAO, so the new object also goes into the shared cache that
         * queryForId reads.
         */
        public int create(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.create(data);
        }

        public T createIfNotExists(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createIfNotExists(data);
        }

        public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createOrUpdate(data);
        }

        public int update(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(data);
        }

        /**
         * Changes the row's id in the database; cached lookups under the old id depend on how the
         * wrapped DAO updates its cache.
         */
        public int updateId(T data, ID newId) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateId(data, newId);
        }

        public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(preparedUpdate);
        }

        public int refresh(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.refresh(data);
        }

        /**
         * Deletes go through the wrapped DAO so its cache handling stays in effect; this wrapper
         * keeps no state of its own to update.
         */
        public int delete(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(data);
        }

        public int deleteById(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteById(id);
        }

        public int delete(Collection<T> datas) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(datas);
        }

        public int deleteIds(Collection<ID> ids) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteIds(ids);
        }

        public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(preparedDelete);
        }

        /**
         * The returned iterator holds database resources until it is closed or fully iterated;
         * closeLastIterator closes the most recent one.
         */
        public CloseableIterator<T> iterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator();
        }

        public CloseableIterator<T> iterator(int resultFlags) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(resultFlags);
        }

        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery);
        }

        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery, resultFlags);
        }

        public CloseableWrappedIterable<T> getWrappedIterable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable();
        }

        public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable(preparedQuery);
        }

        public void closeLastIterator() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.closeLastIterator();
        }

        /**
         * Arguments are bound to the ? placeholders in the query; the results object must be
         * closed when the caller is done with it.
         */
        public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, arguments);
        }

        public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper, String... arguments)
                throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, mapper, arguments);
        }

        public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes,
                RawRowObjectMapper<UO> mapper, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, mapper, arguments);
        }

        public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments)
                throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, arguments);
        }

        public long queryRawValue(String stmt, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRawValue(stmt, arguments);
        }

        /**
         * Runs the statement outside the object mapping, so rows changed this way are not
         * reflected in the shared cache.
         */
        public int executeRaw(String stmt, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRaw(stmt, arguments);
        }

        public int executeRawNoArgs(String stmt) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRawNoArgs(stmt);
        }

        public int updateRaw(String stmt, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateRaw(stmt, arguments);
        }

        /**
         * The callable runs as one batch on the wrapped DAO; anything it throws reaches the caller
         * unchanged.
         */
        public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.callBatchTasks(callable);
        }

        /**
         * Even calls that need no database, like this one and getDataClass, run the thread check,
         * so every Dao method behaves the same way.
         */
        public String objectToString(T data) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectToString(data);
        }

        public boolean objectsEqual(T data1, T data2) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectsEqual(data1, data2);
        }

        public ID extractId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.extractId(data);
        }

        public Class<T> getDataClass() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getDataClass();
        }

        public FieldType findForeignFieldType(Class<?> clazz) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.findForeignFieldType(clazz);
        }

        public boolean isUpdatable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isUpdatable();
        }

        public boolean isTableExists() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isTableExists();
        }

        public long countOf() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf();
        }

        public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf(preparedQuery);
        }

        public void assignEmptyForeignCollection(T clazz, String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.assignEmptyForeignCollection(clazz, fieldName);
        }

        public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getEmptyForeignCollection(fieldName);
        }

        /**
         * Replacing or disabling the wrapped DAO's cache changes what queryForId reads, since it
         * asks the wrapped DAO for its cache on every call.
         */
        public void setObjectCache(boolean enable) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(enable);
        }

        public void setObjectCache(ObjectCache objectCache) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(objectCache);
        }

        /**
         * Read fresh by queryForId each time rather than held in a field, so a later
         * setObjectCache takes effect at once.
         */
        public ObjectCache getObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getObjectCache();
        }

        /**
         * Acts on the cache instance that every DAO from createDao shares, so other DAOs see the
         * same cache state afterwards.
         */
        public void clearObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.clearObjectCache();
        }

        public T mapSelectStarRow(DatabaseResults results) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.mapSelectStarRow(results);
        }

        public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getSelectStarRowMapper();
        }

        public RawRowMapper<T> getRawRowMapper() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getRawRowMapper();
        }

        public boolean idExists(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.idExists(id);
        }

        /**
         * A connection from here should be handed back through endThreadConnection, and can be
         * used with setAutoCommit, commit and rollBack in between.
         */
        public DatabaseConnection startThreadConnection() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.startThreadConnection();
        }

        public void endThreadConnection(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.endThreadConnection(connection);
        }

        public void setAutoCommit(boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(autoCommit);
        }

        public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(connection, autoCommit);
        }

        public boolean isAutoCommit() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit();
        }

        public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit(connection);
        }

        /**
         * Commit and rollBack take the connection from startThreadConnection, so the work they
         * finish is the work done on that connection.
         */
        public void commit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.commit(connection);
        }

        public void rollBack(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.rollBack(connection);
        }

        public ConnectionSource getConnectionSource() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getConnectionSource();
        }

        public void setObjectFactory(ObjectFactory<T> objectFactory) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectFactory(objectFactory);
        }

        /**
         * Like iterator(), the result must be closed by the caller to release its database
         * resources.
         */
        public CloseableIterator<T> closeableIterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.closeableIterator();
        }
    }

}
