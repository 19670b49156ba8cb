/*
 * Runs ORMLite queries and batch writes against the viewer's model tables: articles, collections,
 * banners, dynamic banners, shared resources, filtered-collection data, collection-element joins
 * and unversioned references. Every query or write happens inside a synchronized block on the
 * queried model class's DATABASE_LOCK, and each lock is released before another type's lock is
 * taken, so no two locks are ever held together. Filtered collections are never read from their
 * own table: a query returns FilteredCollectionData rows, and each row's collectionId is resolved
 * through getFilteredCollection, which loads the parent Collection and asks it for the filtered
 * view. SQLExceptions are caught inside every method and become a null or empty result instead of
 * being thrown. Batch persistence splits content by type and writes each group in one
 * callBatchTasks call.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.FilteredCollectionData;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The object keeps no state, so one shared instance serves all callers; thread safety comes from
 * the per-model DATABASE_LOCK objects, not from this instance.
 */
@Singleton
public class DatabaseUtils {
    @Inject
    public DatabaseUtils() {
    }

    /**
     * Returns the FilteredCollectionData rows whose collectionId starts with "Filtered", then the
     * prefix, then "::::"; returns null, after printing the stack trace, if the query throws.
     */
    public List<FilteredCollectionData> getFilteredCollectionDataRelatedWith(String filteredCollectionPrefix) {
        List<FilteredCollectionData> query;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                Where where = FilteredCollectionData.getDao().queryBuilder().where();
                where.like("collectionId", "Filtered" + filteredCollectionPrefix + "::::%");
                query = where.query();
            } catch (SQLException e) {
                e.printStackTrace();
                query = null;
            }
        }
        return query;
    }

    public Article getLatestArticleByName(String name) {
        // Defaults to sorting by isShell first, the same ordering getLatestCollectionByName always
        // uses.
        return getLatestArticleByName(name, true);
    }

    /**
     * Picks one row among every Article stored under this name: with preferShell, rows sort by
     * isShell ascending and then by published descending; without it, by published descending
     * alone; the first row wins.
     */
    public Article getLatestArticleByName(String name, boolean preferShell) {
        Article latestArticle = null;
        List<Article> queryResult = null;
        try {
            synchronized (Article.DATABASE_LOCK) {
                QueryBuilder<Article, String> builder = Article.getDao().queryBuilder();
                if (preferShell) {
                    // Added before the published ordering so isShell becomes the primary sort key
                    // and published only breaks ties between rows with equal isShell.
                    builder.orderBy("isShell", true);
                }
                // Descending published puts the most recently published row first, which is the
                // row returned.
                Where where = builder.orderBy("published", false).where();
                where.eq("name", name);
                queryResult = where.query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get articles");
        }
        // latestArticle is never assigned, so the result is null both when the query threw and
        // when no row has this name.
        return (queryResult == null || queryResult.isEmpty()) ? latestArticle : queryResult.get(0);
    }

    /**
     * Same selection as getLatestArticleByName with preferShell true: isShell ascending first,
     * then newest published; null when nothing matches or the query fails.
     */
    public Collection getLatestCollectionByName(String name) {
        Collection latestCollection = null;
        List<Collection> queryResult = null;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                Where where = Collection.getDao().queryBuilder().orderBy("isShell", true).orderBy("published", false).where();
                where.eq("name", name);
                queryResult = where.query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collections");
        }
        return (queryResult == null || queryResult.isEmpty()) ? latestCollection : queryResult.get(0);
    }

    /**
     * Banners have no isShell ordering; the newest published row with this name wins, or null if
     * none or on failure.
     */
    public Banner getLatestBannerByName(String name) {
        Banner latestBanner = null;
        List<Banner> queryResult = null;
        try {
            synchronized (Banner.DATABASE_LOCK) {
                Where where = Banner.getDao().queryBuilder().orderBy("published", false).where();
                where.eq("name", name);
                queryResult = where.query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get banners");
        }
        return (queryResult == null || queryResult.isEmpty()) ? latestBanner : queryResult.get(0);
    }

    /**
     * Same rule as getLatestBannerByName, applied to the DynamicBanner table.
     */
    public DynamicBanner getLatestDynamicBannerByName(String name) {
        DynamicBanner latestDynamicBanner = null;
        List<DynamicBanner> queryResult = null;
        try {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                Where where = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where();
                where.eq("name", name);
                queryResult = where.query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get dynamicBanners");
        }
        return (queryResult == null || queryResult.isEmpty()) ? latestDynamicBanner : queryResult.get(0);
    }

    /**
     * collectionId must be non-null, since startsWith would throw NullPointerException; the result
     * is null when no row has this ID or the lookup fails.
     */
    public Collection getCollection(String collectionId) {
        Collection collection = null;
        try {
            // IDs with this prefix have no row of their own in the Collection table; they are
            // resolved through the parent collection instead.
            if (collectionId.startsWith("FilteredCollection")) {
                // getFilteredCollection takes the Collection lock itself, so this branch runs
                // outside any synchronized block.
                collection = getFilteredCollection(collectionId);
            } else {
                synchronized (Collection.DATABASE_LOCK) {
                    collection = Collection.getDao().queryForId(collectionId);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get Collection");
        }
        return collection;
    }

    /**
     * Maps the filtered ID to its parent collection ID, loads that Collection by primary key, and
     * asks it for the matching filtered view; returns null if the parent row is missing or the
     * query fails.
     */
    public FilteredCollection getFilteredCollection(String filteredCollectionId) {
        FilteredCollection filteredCollection = null;
        try {
            Collection collection;
            synchronized (Collection.DATABASE_LOCK) {
                collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(filteredCollectionId));
            }
            // A missing parent means there is nothing to derive a view from, so null is returned
            // instead of creating anything.
            if (collection != null) {
                // Runs after the synchronized block ends, so the Collection lock is held only for
                // the primary-key lookup, not while the view is built.
                filteredCollection = collection.getOrCreateFilteredCollection(filteredCollectionId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get FilteredCollection");
        }
        return filteredCollection;
    }

    /**
     * Returns null, after logging, if the query fails; an empty list means no reference matched.
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        List<UnversionedReference> query = null;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // Filtered collection references whose version part carries a hash
                Where where = UnversionedReference.getDao().queryBuilder().where();
                where.like("currentVersion", "FilteredCollection::::%");
                where.and();
                where.not();
                where.like("currentVersion", "%::::NO_HASH");
                // The where calls chain into (LIKE prefix) AND NOT (LIKE suffix), so
                // "FilteredCollection::::x::::abc" matches while
                // "FilteredCollection::::x::::NO_HASH" does not.
                query = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get UnversionedReference");
            }
        }
        return query;
    }

    /**
     * Loads filtered-collection data rows whose pinState is not blacklistState.mask, in the order
     * the caller names, and resolves each to a FilteredCollection; when entityIdFilter is
     * non-null, only views with that entity ID are kept.
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState blacklistState, String orderByColumn, String entityIdFilter, boolean ascending) {
        // Never returns null; a failed query leaves this list empty.
        List<FilteredCollection> filteredCollections = new ArrayList();
        List<FilteredCollectionData> queryResult = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                // orderByColumn goes straight into the SQL ORDER BY, so it must name a column of
                // the FilteredCollectionData table; the resolve loop keeps that order in the
                // result.
                Where where = FilteredCollectionData.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.ne("pinState", blacklistState.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getCollectionsWithoutPinState failed");
            }
        }
        // Resolution runs after the FilteredCollectionData lock is released, because
        // getFilteredCollection takes the Collection lock.
        if (queryResult != null) {
            for (FilteredCollectionData filteredCollectionData : queryResult) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (filteredCollection != null) {
                    // A null filter keeps every resolved view; otherwise the entity ID must be
                    // equal, and a view whose entity ID is null never matches.
                    if (entityIdFilter == null || entityIdFilter.equals(filteredCollection.getEntityId())) {
                        filteredCollections.add(filteredCollection);
                    }
                } else {
                    // A data row whose parent collection is gone is skipped with a warning, so one
                    // orphan does not empty the whole result.
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", filteredCollectionData.getCollectionId());
                }
            }
        }
        return filteredCollections;
    }

    /**
     * Returns the filtered collections whose stored downloadFlags is anything other than exactly
     * NOTHING.mask, in caller-chosen order; never null, and empty when the query fails.
     */
    public List<FilteredCollection> getPurgeableCollections(String orderByColumn, boolean ascending) {
        List<FilteredCollection> filteredCollections = new ArrayList();
        List<FilteredCollectionData> queryResult = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                Where where = FilteredCollectionData.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.ne("downloadFlags", FilteredCollection.DownloadPart.NOTHING.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableCollections failed");
            }
        }
        // Same resolve-after-unlock loop as getCollectionsWithoutPinState, without the entity
        // filter.
        if (queryResult != null) {
            for (FilteredCollectionData filteredCollectionData : queryResult) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (filteredCollection != null) {
                    filteredCollections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", filteredCollectionData.getCollectionId());
                }
            }
        }
        return filteredCollections;
    }

    /**
     * Unlike the collection variant, this returns the raw query list, which is null when the query
     * fails and empty when no article matches.
     */
    public List<Article> getPurgeableArticles(String orderByColumn, boolean ascending) {
        List<Article> queryResult = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                Where where = Article.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }
        }
        return queryResult;
    }

    /**
     * Returns dynamic banners whose downloadFlags differ from NOTHING.mask, ordered by the given
     * column; null on failure.
     */
    public List<DynamicBanner> getPurgeableDynamicBanners(String orderByColumn, boolean ascending) {
        List<DynamicBanner> queryResult = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                Where where = DynamicBanner.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return queryResult;
    }

    /**
     * Shared resources use their own DownloadPart masks; the result is null on failure.
     */
    public List<SharedResource> getPurgeableSharedResources(String orderByColumn, boolean ascending) {
        List<SharedResource> queryResult = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                Where where = SharedResource.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }
        }
        return queryResult;
    }

    /**
     * Matches downloadFlags equal to PURGE_IN_PROGRESS.mask exactly, so a row storing any other
     * value, even one that includes that flag, is not returned; resolved views come back in query
     * order, and the list is empty on failure.
     */
    public List<FilteredCollection> getPurgeInProgressCollections(String orderByColumn, boolean ascending) {
        List<FilteredCollection> filteredCollections = new ArrayList();
        List<FilteredCollectionData> queryResult = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                Where where = FilteredCollectionData.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.eq("downloadFlags", FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask);
                queryResult = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressCollections failed");
            }
        }
        if (queryResult != null) {
            for (FilteredCollectionData filteredCollectionData : queryResult) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (filteredCollection != null) {
                    filteredCollections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", filteredCollectionData.getCollectionId());
                }
            }
        }
        return filteredCollections;
    }

    /**
     * Exact-equality match on PURGE_IN_PROGRESS, like the collection variant, but the raw list is
     * returned, which is null on failure.
     */
    public List<Article> getPurgeInProgressArticles(String orderByColumn, boolean ascending) {
        List<Article> purgeInProgressArticles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                Where where = Article.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask);
                purgeInProgressArticles = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return purgeInProgressArticles;
    }

    /**
     * Same exact match as getPurgeInProgressArticles for dynamic banners; null on failure.
     */
    public List<DynamicBanner> getPurgeInProgressDynamicBanners(String orderByColumn, boolean ascending) {
        List<DynamicBanner> purgeInProgressDynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                Where where = DynamicBanner.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask);
                purgeInProgressDynamicBanners = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return purgeInProgressDynamicBanners;
    }

    /**
     * Same exact match for shared resources; null on failure.
     */
    public List<SharedResource> getPurgeInProgressSharedResources(String orderByColumn, boolean ascending) {
        List<SharedResource> purgeInProgressSharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                Where where = SharedResource.getDao().queryBuilder().orderBy(orderByColumn, ascending).where();
                where.eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask);
                purgeInProgressSharedResources = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }
        }
        return purgeInProgressSharedResources;
    }

    /**
     * Returns the collection-element join rows that point at the given element; null if the query
     * fails, empty if nothing references it.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(ContentElement element) {
        List<CollectionElement> collectionElements = null;
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                String contentId;
                // A Collection is looked up by its entity ID, while every other element is looked
                // up by its ID, so contentElementId must have been written with the same rule.
                if (element instanceof Collection) {
                    contentId = element.getEntityId();
                } else {
                    contentId = element.getId();
                }
                Where where = CollectionElement.getDao().queryBuilder().where();
                where.eq("contentElementId", contentId);
                collectionElements = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collection elements");
            }
        }
        return collectionElements;
    }

    /**
     * Returns other stored rows of the same entity that still hold downloaded data. For example,
     * with entity E stored as a1 (downloaded), a2 (NOTHING) and a3 (downloaded), a call for a3
     * returns [a1]. The result is null on failure.
     */
    public List<Article> getOtherVersionArticles(String entityId, String articleId) {
        List<Article> otherVersions = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                // The eq, ne and ne conditions are joined by the two and() calls in order, so all
                // three must hold.
                Where where = Article.getDao().queryBuilder().where();
                where.eq("entityId", entityId);
                where.and();
                where.ne("id", articleId);
                where.and();
                where.ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask);
                otherVersions = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }
        }
        return otherVersions;
    }

    /**
     * Same three conditions as getOtherVersionArticles, applied to dynamic banners; null on
     * failure.
     */
    public List<DynamicBanner> getOtherVersionDynamicBanners(String entityId, String dynamicBannerId) {
        List<DynamicBanner> otherVersions = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                Where where = DynamicBanner.getDao().queryBuilder().where();
                where.eq("entityId", entityId);
                where.and();
                where.ne("id", dynamicBannerId);
                where.and();
                where.ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask);
                otherVersions = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return otherVersions;
    }

    /**
     * Dispatches on the runtime type; the result is never null, and a failed query yields an empty
     * list. Any DynamicContent that is neither an Article nor a DynamicBanner makes the method
     * throw IllegalArgumentException.
     */
    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        List<DynamicContent> otherVersions = new ArrayList();
        if (dynamicContent instanceof Article) {
            List<Article> otherArticles = getOtherVersionArticles(dynamicContent.getEntityId(), dynamicContent.getId());
            if (otherArticles != null) {
                otherVersions.addAll(otherArticles);
            }
        } else if (dynamicContent instanceof DynamicBanner) {
            List<DynamicBanner> otherDynamicBanners = getOtherVersionDynamicBanners(dynamicContent.getEntityId(), dynamicContent.getId());
            if (otherDynamicBanners != null) {
                otherVersions.addAll(otherDynamicBanners);
            }
        } else {
            throw new IllegalArgumentException("Unknown content: " + dynamicContent);
        }
        return otherVersions;
    }

    /**
     * Takes the resource itself rather than its IDs, so sharedResource must be non-null; the
     * result excludes this row and rows whose downloadFlags equal NOTHING, and is null on failure.
     */
    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        List<SharedResource> otherVersions = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                Where where = SharedResource.getDao().queryBuilder().where();
                where.eq("entityId", sharedResource.getEntityId());
                where.and();
                where.ne("id", sharedResource.getId());
                where.and();
                where.ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask);
                otherVersions = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return otherVersions;
    }

    /**
     * Primary-key lookup; T is chosen by the caller and is not checked against the stored row.
     * Both a missing row and a failed query return null, and no log line is written, so the two
     * cases look the same to the caller.
     */
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String collectionId) {
        try {
            UnversionedReference<T> unversionedReference;
            synchronized (UnversionedReference.DATABASE_LOCK) {
                unversionedReference = UnversionedReference.getDao().queryForId(collectionId);
            }
            return unversionedReference;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Collects the filtered views of every Collection row sharing entityId, including the versions
     * of the current collection, leaving out only the view whose ID equals filteredCollectionId; a
     * null filteredCollectionId leaves nothing out. Never returns null.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String filteredCollectionId) {
        List<FilteredCollection> filteredCollections = new ArrayList();
        List<Collection> collections = null;
        synchronized (Collection.DATABASE_LOCK) {
            try {
                Where where = Collection.getDao().queryBuilder().where();
                where.eq("entityId", entityId);
                collections = where.query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionFilteredCollections failed");
            }
        }
        // A failed query or no matching collections returns the empty list.
        if (!(collections == null || collections.isEmpty())) {
            for (Collection collection : collections) {
                // Runs after the Collection lock is released, since this call takes the
                // FilteredCollectionData lock.
                List<FilteredCollectionData> filteredCollectionData = getFilteredCollectionDataRelatedWith(collection.getId());
                if (filteredCollectionData != null) {
                    for (FilteredCollectionData filteredCollectionData2 : filteredCollectionData) {
                        if (filteredCollectionId == null || !filteredCollectionId.equals(filteredCollectionData2.getCollectionId())) {
                            FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData2.getCollectionId());
                            // Unlike the pin-state and purge queries, an unresolvable row is
                            // dropped here without a warning.
                            if (filteredCollection != null) {
                                filteredCollections.add(filteredCollection);
                            }
                        }
                    }
                }
            }
        }
        return filteredCollections;
    }

    /**
     * A null or empty list is a no-op. Otherwise every element's persist() runs inside one
     * callBatchTasks call while the CollectionElement lock is held.
     */
    public void persistCollectionElementsInBatch(final LinkedList<CollectionElement> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            // The descending iterator writes the tail of the list first and the
                            // head last.
                            Iterator it = list.descendingIterator();
                            while (it.hasNext()) {
                                ((CollectionElement) it.next()).persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Unpersists each element in list order inside one batch under the CollectionElement lock; a
     * null or empty list is a no-op, and failures are only logged.
     */
    public void unPersistCollectionElementsInBatch(final List<CollectionElement> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (CollectionElement ce : list) {
                                ce.unpersist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Same pattern as persistCollectionElementsInBatch: last article first, in one batch under the
     * Article lock, and failures are only logged.
     */
    public void persistArticlesInBatch(final LinkedList<Article> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    Article.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            Iterator it = list.descendingIterator();
                            while (it.hasNext()) {
                                ((Article) it.next()).persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    /**
     * Same reverse-order batch write for collections under the Collection lock.
     */
    public void persistCollectionsInBatch(final LinkedList<Collection> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Collection.DATABASE_LOCK) {
                try {
                    Collection.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            Iterator it = list.descendingIterator();
                            while (it.hasNext()) {
                                ((Collection) it.next()).persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
                }
            }
        }
    }

    /**
     * Same reverse-order batch write for banners under the Banner lock.
     */
    public void persistBannersInBatch(final LinkedList<Banner> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    Banner.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            Iterator it = list.descendingIterator();
                            while (it.hasNext()) {
                                ((Banner) it.next()).persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Same reverse-order batch write for dynamic banners under the DynamicBanner lock.
     */
    public void persistDynamicBannersInBatch(final LinkedList<DynamicBanner> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                try {
                    DynamicBanner.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            Iterator it = list.descendingIterator();
                            while (it.hasNext()) {
                                ((DynamicBanner) it.next()).persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistDynamicBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Splits mixed content into per-type lists that keep input order, then writes each list in its
     * own batch. Elements of any other type are logged and skipped.
     */
    public void persistContentElementsInBatch(List<ContentElement> contentElements) {
        if (contentElements != null && !contentElements.isEmpty()) {
            LinkedList<Article> articles = new LinkedList();
            LinkedList<Collection> collections = new LinkedList();
            LinkedList<Banner> banners = new LinkedList();
            LinkedList<DynamicBanner> dynamicBanners = new LinkedList();
            for (ContentElement contentElement : contentElements) {
                // The first matching instanceof check wins, so an object matching more than one of
                // these types goes only into the earliest list.
                if (contentElement instanceof Article) {
                    articles.add((Article) contentElement);
                } else if (contentElement instanceof Collection) {
                    collections.add((Collection) contentElement);
                } else if (contentElement instanceof Banner) {
                    banners.add((Banner) contentElement);
                } else if (contentElement instanceof DynamicBanner) {
                    dynamicBanners.add((DynamicBanner) contentElement);
                } else {
                    DpsLog.w(DpsLogCategory.DATABASE, "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }
            // The batches run one after another, each under its own lock, and a failure in one
            // does not stop the later ones; an empty list is skipped by each method's own guard.
            persistArticlesInBatch(articles);
            persistCollectionsInBatch(collections);
            persistBannersInBatch(banners);
            persistDynamicBannersInBatch(dynamicBanners);
        }
    }
}
