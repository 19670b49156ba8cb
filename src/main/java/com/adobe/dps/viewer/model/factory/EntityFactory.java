/*
 * Builds or reuses the viewer's model entities. Each getOrCreate method first queries the stored
 * row by an id made of a type prefix plus the descriptor's self href, and builds a new entity only
 * when no row is found. A new entity gets its fields injected from the application object graph
 * and then postConstruct is called. Lookups are serialized per entity kind by a private lock
 * object, with the entity class's DATABASE_LOCK nested inside it for the DAO query. A failed query
 * counts as a missing row, so the caller gets a fresh entity instead of an exception. The link
 * helpers at the end build entity ids and versioned request hrefs from settings values and URL
 * templates.
 */
package com.adobe.dps.viewer.model.factory;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.entitlement.Entitlement;
import com.adobe.dps.viewer.entitlement.EntitlementDescriptor;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionChunks;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.FilteredCollectionChunks;
import com.adobe.dps.viewer.model.FilteredCollectionData;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.PagedChunk;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.joins.ArticleSharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource;
import com.adobe.dps.viewer.model.joins.LayoutCardTemplate;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.model.preflight.PreflightPublication;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.BannerDescriptor;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicBannerDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.PublicationDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.model.vo.SharedResourceDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.j256.ormlite.stmt.Where;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.adobe.dps.viewer.debug.log.DpsLogCategory.DATABASE;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.OPERATIONS;
import static com.adobe.dps.viewer.debug.log.DpsLogCategory.SHARED_RESOURCE;
import static com.adobe.dps.viewer.model.enums.EntityType.ARTICLE;
import static com.adobe.dps.viewer.model.enums.EntityType.BANNER;
import static com.adobe.dps.viewer.model.enums.EntityType.DYNAMIC_BANNER;
import static com.adobe.dps.viewer.model.enums.EntityType.VIEW;

@Singleton
public class EntityFactory
{
    // region class members
    @Inject ObjectGraph          _applicationGraph;
    /**
     * These injected fields and _applicationGraph above are assigned after the no-argument
     * constructor runs, so none of them can be used during construction; most create methods
     * depend on _applicationGraph being set.
     */
    @Inject OperationFactory     _operationFactory;
    @Inject SettingsService      _settingsService;
    @Inject HttpUtils            _httpUtils;
    /**
     * There is one monitor per entity kind, taken outside the matching DATABASE_LOCK. A lookup and
     * any creation that follows it therefore run without another caller of this factory creating
     * the same entity in between.
     */
    private final Object         _articleLock                     = new Object();
    private final Object         _bannerLock                      = new Object();
    private final Object         _dynamicBannerLock               = new Object();
    private final Object         _cardLock                        = new Object();
    private final Object         _layoutCardTemplateLock          = new Object();
    private final Object         _collectionLock                  = new Object();
    private final Object         _filteredCollectionDataLock      = new Object();
    private final Object         _filteredCollectionLock          = new Object();
    private final Object         _collectionElementLock           = new Object();
    private final Object         _layoutLock                      = new Object();
    private final Object         _publicationLock                 = new Object();
    private final Object         _preflightMasterAccountsLock     = new Object();
    private final Object         _sharedResourceLock              = new Object();
    // endregion

    // region constructor
    @Inject
    public EntityFactory()
    {
    }
    // endregion

    // region generic entity lookup methods
    public Entity<?> getOrCreateEntity(EntityDescriptor descriptor)
    {
        // The first branch that matches the descriptor's runtime type wins. A CollectionDescriptor
        // yields a FilteredCollection taken from its underlying Collection, not the Collection
        // itself.
        if (descriptor instanceof PublicationDescriptor)
        {
            return getOrCreatePublication((PublicationDescriptor)descriptor);
        }
        else if (descriptor instanceof ArticleDescriptor)
        {
            return getOrCreateArticle((ArticleDescriptor)descriptor);
        }
        else if (descriptor instanceof BannerDescriptor)
        {
            return getOrCreateBanner((BannerDescriptor)descriptor);
        }
        else if (descriptor instanceof DynamicBannerDescriptor)
        {
            return getOrCreateDynamicBanner((DynamicBannerDescriptor)descriptor);
        }
        else if (descriptor instanceof CollectionDescriptor)
        {
            return getOrCreateFilteredCollection((CollectionDescriptor)descriptor);
        }
        else if (descriptor instanceof LayoutDescriptor)
        {
            return getOrCreateLayout((LayoutDescriptor)descriptor);
        }
        else if (descriptor instanceof CardTemplateDescriptor)
        {
            return getOrCreateCardTemplate((CardTemplateDescriptor)descriptor);
        }
        // Any other descriptor type, and a null descriptor, ends here because instanceof is false
        // for null.
        return null;
    }

    public boolean hasEntity(EntityDescriptor descriptor)
    {
        // Only checks whether the row exists; nothing is loaded or created. Each id uses the same
        // key the getOrCreate methods query, e.g. an ArticleDescriptor with selfHref "/a" checks
        // "Article::::/a".
        try
        {
            if (descriptor instanceof PublicationDescriptor)
            {
                synchronized (Publication.DATABASE_LOCK)
                {
                    return Publication.getDao().idExists("Publication::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof ArticleDescriptor)
            {
                synchronized (Article.DATABASE_LOCK)
                {
                    return Article.getDao().idExists("Article::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof CollectionDescriptor)
            {
                synchronized (Collection.DATABASE_LOCK)
                {
                    return Collection.getDao().idExists("Collection::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof LayoutDescriptor)
            {
                synchronized (Layout.DATABASE_LOCK)
                {
                    return Layout.getDao().idExists("Layout::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof CardTemplateDescriptor)
            {
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    return CardTemplate.getDao().idExists("CardTemplate::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof BannerDescriptor)
            {
                synchronized (Banner.DATABASE_LOCK)
                {
                    return Banner.getDao().idExists("Banner::::" + descriptor.selfHref);
                }
            }
            else if (descriptor instanceof DynamicBannerDescriptor)
            {
                synchronized (DynamicBanner.DATABASE_LOCK)
                {
                    return DynamicBanner.getDao().idExists("DynamicBanner::::" + descriptor.selfHref);
                }
            }
        }
        catch (SQLException e)
        {
            //noinspection ThrowableResultOfMethodCallIgnored
            DpsLog.e(DATABASE, e, "Failed to request Entity for the database");
        }

        // Reached for descriptor types without a branch and after a logged query failure.
        return false;
    }

    public boolean hasFilteredCollection(CollectionDescriptor descriptor)
    {
        try
        {
            synchronized (Collection.DATABASE_LOCK)
            {
                // The row is loaded, not just checked, because the answer depends on the filtered
                // variants the stored collection holds.
                Collection collection = Collection.getDao().queryForId("Collection::::" + descriptor.selfHref);
                if (collection != null)
                {
                    // A non-filterable descriptor passes a null hash, so the collection is asked
                    // about its unfiltered variant; a filterable one passes the hash of its
                    // content visibility response.
                    String searchContentVisibilityHash = descriptor.isFilterable() ? descriptor.contentVisibilityResponse.hash : null;
                    return collection.hasFilteredCollection(searchContentVisibilityHash);
                }
            }
        }
        catch (SQLException e)
        {
            //noinspection ThrowableResultOfMethodCallIgnored
            DpsLog.e(DATABASE, e, "Failed to request Collection for the database");
        }

        // A missing collection or a failed query both report false.
        return false;
    }
    // endregion

    // region specialized entity lookup methods
    // region publication
    public Publication createPublication(String projectId, String projectReference)
    {
        // Builds a shell descriptor for a publication known only by project id and reference. The
        // reference becomes both the "self" link and selfHref, and the entity id is "urn:" plus
        // the project id, so "p1" gives "urn:p1". No lookup happens, so this always constructs a
        // new Publication.
        PublicationDescriptor publicationDescriptor = new PublicationDescriptor();

        publicationDescriptor.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDescriptor = new LinkDescriptor();
        linkDescriptor.name = "self";
        linkDescriptor.href = projectReference;
        publicationDescriptor.links.put(linkDescriptor.name, linkDescriptor);

        publicationDescriptor.isShell = true;
        publicationDescriptor.name = projectId;
        publicationDescriptor.entityId = "urn:" + projectId;
        publicationDescriptor.publicationId = projectId;
        publicationDescriptor.selfHref = projectReference;
        return createPublication(publicationDescriptor);
    }

    /**
     * Lookup and construction are both serialized by _publicationLock. The lookup also runs
     * under Publication.DATABASE_LOCK.
     */
    public Publication getOrCreatePublication(PublicationDescriptor descriptor)
    {
        synchronized (_publicationLock)
        {
            Publication entity = null;

            synchronized (Publication.DATABASE_LOCK)
            {
                try
                {
                    // A SQLException leaves entity null, so the code falls through to creating a
                    // new publication.
                    entity = Publication.getDao().queryForId("Publication::::" + descriptor.selfHref);
                }
                catch (SQLException e)
                {

                }
            }

            if (entity != null)
            {

                return entity;
            }

            // createPublication takes _publicationLock again; Java monitors are reentrant, so this
            // thread does not block on itself.
            return createPublication(descriptor);
        }
    }


    private Publication createPublication(PublicationDescriptor descriptor)
    {
        synchronized (_publicationLock)
        {
            Publication entity = new Publication(descriptor);
            // Injection runs before postConstruct, so injected fields are already set when
            // postConstruct runs; every create method below uses the same order.
            _applicationGraph.inject(entity);
            entity.postConstruct();
            return entity;
        }
    }
    // endregion

    // region article
    private Article createArticle(String entityName)
    {
        synchronized (_articleLock)
        {
            ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.isShell = true;
            // selfHref is built the same way getOrCreateArticle(String) builds its lookup key, so
            // a shell created here is found again by name later.
            articleDescriptor.selfHref = _httpUtils.createGetEntityHref(ARTICLE, entityName, _settingsService.getSegmentName());
            articleDescriptor.entityId = generateEntityId(ARTICLE, entityName);
            articleDescriptor.name = entityName;
            return createArticle(articleDescriptor);
        }
    }

    public Article getOrCreateArticle(String entityName)
    {
        synchronized (_articleLock)
        {
            Article entity = null;

            // A null name skips the lookup and goes straight to creating a shell for that name.
            if (entityName != null)
            {
                synchronized (Article.DATABASE_LOCK)
                {
                    try
                    {
                        // The key is rebuilt from the name with the current segment, so a segment
                        // change leads to a different key and a new shell.
                        entity = Article.getDao().queryForId("Article::::" + _httpUtils.createGetEntityHref(ARTICLE, entityName, _settingsService.getSegmentName()));
                    }
                    catch (SQLException e)
                    {

                    }
                }
            }

            if (entity != null)
            {
                return entity;
            }

            // Runs while _articleLock is still held; createArticle(String) takes it again
            // reentrantly.
            return createArticle(entityName);
        }
    }

    private Article createArticle(ArticleDescriptor descriptor)
    {
        // No lock is taken here; both callers already hold _articleLock.
        Article entity = new Article(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public Article getOrCreateArticle(ArticleDescriptor descriptor)
    {
        synchronized (_articleLock)
        {
            // A sideloaded descriptor skips the stored row and always gets a new Article built
            // from the descriptor.
            if (! descriptor.isSideloaded)
            {
                Article article = null;

                synchronized (Article.DATABASE_LOCK)
                {
                    try
                    {
                        article = Article.getDao().queryForId("Article::::" + descriptor.selfHref);
                    }
                    catch (SQLException e)
                    {

                    }
                }

                if (article != null)
                {
                    return article;
                }
            }

            return createArticle(descriptor);
        }
    }
    // endregion

    // region collection
    private Collection createCollection(CollectionDescriptor descriptor)
    {
        // No lock is taken here; getOrCreateCollection calls this under _collectionLock and
        // createSearch under _filteredCollectionLock.
        Collection entity = new Collection(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public FilteredCollection createFilteredCollection(Collection collection, FilteredCollectionData collectionData)
    {
        // This is a public creation with no lock and no lookup; the caller supplies both the
        // collection and its filtered data.
        FilteredCollection entity = new FilteredCollection(collection, collectionData);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }


    public Collection getOrCreateCollection(CollectionDescriptor descriptor)
    {
        synchronized (_collectionLock)
        {
            // A sideloaded descriptor bypasses the stored collection and the shell update below,
            // and always gets a new Collection.
            if (! descriptor.isSideloaded)
            {
                Collection collection = null;

                synchronized (Collection.DATABASE_LOCK)
                {
                    try
                    {
                        collection = Collection.getDao().queryForId("Collection::::" + descriptor.selfHref);
                    }
                    catch (SQLException e)
                    {

                    }
                }

                if (collection != null)
                {
                    // This is read before the version check, so an update is not started while a
                    // refresh or update check is already working on this collection.
                    Operation collectionOperation = collection.getCurrentStateChangingOperation();

                    // An in-place update is considered only when the stored collection and the
                    // incoming descriptor are both shells; in every other case the stored
                    // collection is returned unchanged.
                    if (collection.isShell() && descriptor.isShell)
                    {                                                           // shell collection already exists
                        // Objects.equals treats two null versions as equal, so no update runs in
                        // that case.
                        if (! Objects.equals(descriptor.version, collection.getVersion()))
                        {                                                       // new version available
                            if (! (collectionOperation instanceof EntityRefreshOperation) && ! (collectionOperation instanceof EntityUpdateCheckOperation))
                            {                                                   // no change operation for this collection is running
                                try
                                {
                                    // The update runs synchronously while _collectionLock is held,
                                    // so other callers of this method wait until it finishes.
                                    Operation operation = _operationFactory.createCollectionShellInPlaceUpdateOperation(collection, descriptor);
                                    operation.start();
                                    operation.waitForCompletion();
                                }
                                catch (Exception e)
                                {
                                    // A failed update is only logged; the existing collection is
                                    // still returned below.
                                    DpsLog.e(OPERATIONS, e);
                                }
                            }
                        }
                    }

                    return collection;
                }
            }

            return createCollection(descriptor);
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor)
    {
        synchronized (_filteredCollectionLock)
        {
            // _filteredCollectionLock is taken before getOrCreateCollection takes _collectionLock;
            // any other path that needs both should keep this order.
            return getOrCreateCollection(descriptor).getOrCreateFilteredCollection(descriptor);
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(String name)
    {
        // Builds a shell VIEW descriptor from a bare name. Its selfHref and entityId are formed
        // like the article and banner shells, so a later call with the same name and segment finds
        // the same stored collection.
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.isShell = true;
        descriptor.selfHref = _httpUtils.createGetEntityHref(VIEW, name, _settingsService.getSegmentName());
        descriptor.entityId = generateEntityId(VIEW, name);
        descriptor.name = name;
        return getOrCreateFilteredCollection(descriptor);
    }

    public FilteredCollection createSearch(CollectionDescriptor descriptor)
    {
        synchronized (_filteredCollectionLock)
        {
            // Always builds a new Collection from the descriptor, never reusing a stored one, then
            // takes its filtered collection.
            return createCollection(descriptor).getOrCreateFilteredCollection(descriptor);
        }
    }

    private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor descriptor)
    {
        // No lock is taken here; the only caller holds _filteredCollectionDataLock.
        FilteredCollectionData entity = new FilteredCollectionData(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor descriptor)
    {
        synchronized (_filteredCollectionDataLock)
        {
            // Sideloaded descriptors always get fresh data instead of a stored row.
            if (! descriptor.isSideloaded)
            {
                FilteredCollectionData data = null;

                synchronized (FilteredCollectionData.DATABASE_LOCK)
                {
                    try
                    {
                        // Keyed by FilteredCollection.generateId(descriptor) rather than a type
                        // prefix plus self href, so the key is the filtered collection's id.
                        data = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(descriptor));
                    }
                    catch (SQLException e)
                    {

                    }
                }

                if (data != null)
                {
                    return data;
                }
            }

            return createFilteredCollectionData(descriptor);
        }
    }
    // endregion

    // region banner
    private Banner createBanner(BannerDescriptor descriptor)
    {
        Banner entity = new Banner(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public Banner getOrCreateBanner(BannerDescriptor descriptor)
    {
        Banner entity = null;

        synchronized (_bannerLock)
        {
            synchronized (Banner.DATABASE_LOCK)
            {
                try
                {
                    // A failed query leaves entity null, which leads to creation.
                    entity = Banner.getDao().queryForId("Banner::::" + descriptor.selfHref);
                }
                catch (SQLException e)
                {

                }
            }

            if (entity == null)
            {
                // Creation happens while _bannerLock is held; a found banner is returned only
                // after both locks are released.
                return createBanner(descriptor);
            }
        }

        return entity;
    }

    private Banner createBanner(String entityName)
    {
        synchronized (_bannerLock)
        {
            BannerDescriptor bannerDescriptor = new BannerDescriptor();
            bannerDescriptor.isShell = true;
            // selfHref matches the key getOrCreateBanner(String) queries, so the shell can be
            // found again by name.
            bannerDescriptor.selfHref = _httpUtils.createGetEntityHref(BANNER, entityName, _settingsService.getSegmentName());
            bannerDescriptor.entityId = generateEntityId(BANNER, entityName);
            bannerDescriptor.name = entityName;
            return createBanner(bannerDescriptor);
        }
    }

    public Banner getOrCreateBanner(String entityName)
    {
        synchronized (_bannerLock)
        {

            Banner entity = null;

            // A null name skips the lookup and creates a shell directly.
            if (entityName != null)
            {
                synchronized (Banner.DATABASE_LOCK)
                {
                    try
                    {
                        entity = Banner.getDao().queryForId("Banner::::" + _httpUtils.createGetEntityHref(BANNER, entityName, _settingsService.getSegmentName()));
                    }
                    catch (SQLException e)
                    {

                    }
                }
            }

            if (entity != null)
            {
                return entity;
            }

            // Runs under _bannerLock, which createBanner(String) takes again reentrantly.
            return createBanner(entityName);
        }
    }

    // endregion

    // region DynamicBanner
    private DynamicBanner createDynamicBanner(String entityName)
    {
        synchronized (_dynamicBannerLock)
        {
            DynamicBannerDescriptor dynamicBannerDescriptor = new DynamicBannerDescriptor();
            dynamicBannerDescriptor.isShell = true;
            // Built the same way getOrCreateDynamicBanner(String) builds its lookup key, so a
            // stored shell matches on name and segment.
            dynamicBannerDescriptor.selfHref = _httpUtils.createGetEntityHref(DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
            dynamicBannerDescriptor.entityId = generateEntityId(DYNAMIC_BANNER, entityName);
            dynamicBannerDescriptor.name = entityName;
            return createDynamicBanner(dynamicBannerDescriptor);
        }
    }

    public DynamicBanner getOrCreateDynamicBanner(String entityName)
    {
        synchronized (_dynamicBannerLock)
        {
            DynamicBanner entity = null;

            // A null name skips the lookup and creates a shell directly.
            if (entityName != null)
            {
                synchronized (DynamicBanner.DATABASE_LOCK)
                {
                    try
                    {
                        entity = DynamicBanner.getDao().queryForId("DynamicBanner::::" + _httpUtils.createGetEntityHref(DYNAMIC_BANNER, entityName, _settingsService.getSegmentName()));
                    }
                    catch (SQLException e)
                    {

                    }
                }
            }

            if (entity != null)
            {
                return entity;
            }

            // Runs under _dynamicBannerLock, which createDynamicBanner(String) takes again
            // reentrantly.
            return createDynamicBanner(entityName);
        }
    }

    private DynamicBanner createDynamicBanner(DynamicBannerDescriptor descriptor)
    {
        // No lock is taken here; both callers already hold _dynamicBannerLock.
        DynamicBanner entity = new DynamicBanner(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor descriptor)
    {
        synchronized (_dynamicBannerLock)
        {
            // A sideloaded descriptor skips the stored row and always gets a new DynamicBanner.
            if (! descriptor.isSideloaded)
            {
                DynamicBanner dynamicBanner = null;

                synchronized (DynamicBanner.DATABASE_LOCK)
                {
                    try
                    {
                        dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + descriptor.selfHref);
                    }
                    catch (SQLException e)
                    {

                    }
                }

                if (dynamicBanner != null)
                {
                    return dynamicBanner;
                }
            }

            return createDynamicBanner(descriptor);
        }
    }
    // endregion

    // region layout
    private Layout createLayout(LayoutDescriptor descriptor)
    {
        Layout entity = new Layout(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public Layout getOrCreateLayout(LayoutDescriptor descriptor)
    {
        Layout entity = null;

        synchronized (_layoutLock)
        {
            synchronized (Layout.DATABASE_LOCK)
            {
                try
                {
                    // A failed query leaves entity null, which leads to creation.
                    entity = Layout.getDao().queryForId("Layout::::" + descriptor.selfHref);
                }
                catch (SQLException e)
                {

                }
            }

            if (entity == null)
            {
                // Creation happens inside _layoutLock; a found layout is returned after both locks
                // are released.
                return createLayout(descriptor);
            }
        }

        return entity;
    }
    // endregion

    // region shared resource
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor)
    {
        SharedResource entity = null;

        synchronized (_sharedResourceLock)
        {
            synchronized (SharedResource.DATABASE_LOCK)
            {
                try
                {
                    entity = SharedResource.getDao().queryForId("SharedResource::::" + descriptor.selfHref);
                }
                catch (SQLException e)
                {

                }
            }

            // A missing row or failed query leads to a new resource built from the descriptor.
            if (entity == null)
            {
                return createSharedResource(descriptor);
            }
            else if (entity.getEntityId() == null)
            {
                // A stored resource without an entityId takes the descriptor's id instead of being
                // replaced, so any references to that instance stay valid.
                DpsLog.w(SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should " +
                                              "only happen after updating the database to version 31. %s", descriptor.entityId);
                entity.setEntityId(descriptor.entityId);
                // The save runs through backgroundPersist and the same instance is returned
                // immediately, so the caller may see the new id before it is stored.
                entity.backgroundPersist();
            }
        }

        return entity;
    }

    private SharedResource createSharedResource(SharedResourceDescriptor descriptor)
    {
        SharedResource entity = new SharedResource(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public ArticleSharedResource createArticleSharedResource(Article owner,
                                                             Resource resource,
                                                             UnversionedReference<SharedResource> descriptor)
    {
        // These join entities are created without a lookup or a lock; the caller decides whether
        // one already exists.
        ArticleSharedResource entity = new ArticleSharedResource(owner, resource, descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner owner,
                                                                         Resource resource,
                                                                         UnversionedReference<SharedResource> descriptor)
    {
        DynamicBannerSharedResource entity = new DynamicBannerSharedResource(owner, resource, descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }
    // endregion

    // region collection element
    public CollectionElement createCollectionElement(Collection ownerCollection,
                                                     ContentElement<?> viewElement,
                                                     int index,
                                                     int size,
                                                     String viewId,
                                                     CardTemplate displayedUsing)
    {
        // This differs from the sideloading variant only by passing viewId, displayedUsing and
        // true, where that variant passes null, null and false.
        CollectionElement entity = new CollectionElement(ownerCollection, viewElement, index, size, viewId, displayedUsing, true);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }


    public CollectionElement createCollectionElementForSideloading(Collection ownerCollection,
                                                     ContentElement<?> viewElement,
                                                     int index,
                                                     int size)
    {
        // Unlike createCollectionElement, this variant serializes construction on
        // _collectionElementLock.
        synchronized (_collectionElementLock)
        {
            CollectionElement entity = new CollectionElement(ownerCollection, viewElement, index, size, null, null, false);
            _applicationGraph.inject(entity);
            entity.postConstruct();
            return entity;
        }
    }
    // endregion

    // region card template
    private CardTemplate createCardTemplate(CardTemplateDescriptor descriptor)
    {
        CardTemplate entity = new CardTemplate(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor descriptor)
    {
        CardTemplate entity = null;

        synchronized (_cardLock)
        {
            synchronized (CardTemplate.DATABASE_LOCK)
            {
                try
                {
                    // A failed query leaves entity null, which leads to creation.
                    entity = CardTemplate.getDao().queryForId("CardTemplate::::" + descriptor.selfHref);
                }
                catch (SQLException e)
                {

                }
            }

            if (entity == null)
            {
                // Creation happens inside _cardLock; a found template is returned after both locks
                // are released.
                return createCardTemplate(descriptor);
            }
        }

        return entity;
    }
    // endregion

    // region layout card template
    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
    {
        LayoutCardTemplate entity = new LayoutCardTemplate(layout, cardTemplate);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
    {
        LayoutCardTemplate entity = null;

        synchronized (_layoutCardTemplateLock)
        {
            synchronized (LayoutCardTemplate.DATABASE_LOCK)
            {
                try
                {
                    // Join rows are not keyed by a text id, so the row is found by matching both
                    // foreign columns against the given layout and card template.
                    Where<LayoutCardTemplate, Integer> where = LayoutCardTemplate.getDao().queryBuilder().where();
                    where.eq("layoutId", layout);
                    where.and();
                    where.eq("cardTemplateId", cardTemplate);
                    // queryForFirst returns null when no row matches; that case, like a failed
                    // query, leads to a new join.
                    entity = where.queryForFirst();
                }
                catch (SQLException e)
                {

                }
            }

            if (entity == null)
            {
                return createLayoutCardTemplate(layout, cardTemplate);
            }
        }

        return entity;
    }
    // endregion


    // region filtered collection chunks
    public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks orig,
                                                                   Map<String, Boolean> filter,
                                                                   SignalFactory factory)
    {
        // Plain construction: no object graph injection and no postConstruct call.
        return new FilteredCollectionChunks(orig, filter, factory);
    }
    // endregion

    // region chunks
    public CollectionChunks createCollectionChunks(Collection owner)
    {
        CollectionChunks chunks = new CollectionChunks(owner);
        // Fields are injected, but no postConstruct call follows for chunks.
        _applicationGraph.inject(chunks);
        return chunks;
    }

    private PagedChunk createSignalingChunk(CollectionChunks owner)
    {
        PagedChunk pagedChunk = new PagedChunk(owner, true);
        _applicationGraph.inject(pagedChunk);
        // postConstruct runs before persist, so the first stored state is the one it sets up.
        pagedChunk.postConstruct();
        try
        {
            // Each chunk is persisted as soon as it is built; a failure is only logged and the
            // unsaved chunk is still returned.
            pagedChunk.persist();
        }
        catch (SQLException e)
        {
            //noinspection ThrowableResultOfMethodCallIgnored
            DpsLog.e(DATABASE, e, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    public PagedChunk createSignalingChunk(CollectionChunks owner, ElementsDescriptor elementsDescriptor)
    {
        PagedChunk pagedChunk = createSignalingChunk(owner);
        // init runs after the first persist, so the chunk is saved a second time below to store
        // the initialized contents.
        pagedChunk.init(elementsDescriptor);
        try
        {
            pagedChunk.persist();
        }
        catch (SQLException e)
        {
            //noinspection ThrowableResultOfMethodCallIgnored
            DpsLog.e(DATABASE, e, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    public PagedChunk createSignalingChunk(CollectionChunks owner, List<CollectionElement> collectionElements)
    {
        PagedChunk pagedChunk = createSignalingChunk(owner);
        // Same two-step save as the descriptor overload, with the chunk initialized from
        // ready-made elements instead.
        pagedChunk.init(collectionElements);
        try
        {
            pagedChunk.persist();
        }
        catch (SQLException e)
        {
            //noinspection ThrowableResultOfMethodCallIgnored
            DpsLog.e(DATABASE, e, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }
    // endregion

    // region entitlement
    public Entitlement createEntitlement(EntitlementDescriptor descriptor)
    {
        Entitlement entity = new Entitlement(descriptor);
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public Entitlement createNonEntitlement()
    {
        // Built with a null descriptor and only injected; postConstruct is not called for this
        // one.
        Entitlement entity = new Entitlement(null);
        _applicationGraph.inject(entity);
        return entity;
    }
    // endregion

	// region UnversionedReference
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String href, T latest)
    {
        // No lookup or lock here; getOrCreateUnversionedReference calls this while holding
        // UnversionedReference.DATABASE_LOCK.
        UnversionedReference<T> ref = new UnversionedReference<T>(href, latest);
        _applicationGraph.inject(ref);
        ref.postConstruct();
        return ref;
    }

    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String href, T latest)
    {
        synchronized (UnversionedReference.DATABASE_LOCK)
        {
            UnversionedReference<T> ref;

            try
            {
                // Keyed by the href itself, with no type prefix.
                ref = UnversionedReference.getDao().queryForId(href);

                if (ref != null)
                    return ref;

                // With no stored reference and no latest entity there is nothing to point at, so
                // the method returns null, as it does after a failed query.
                if (latest != null)
                {
                    return createUnversionedReference(href, latest);
                }
            }
            catch (SQLException e)
            {

            }
        }

        return null;
    }

    public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(Entity descriptor)
    {
        UnversionedReference<T> ref = null;

        synchronized (UnversionedReference.DATABASE_LOCK)
        {
            try
            {
                // The lookup uses the entity's id as the key, and a failure is logged and leaves
                // ref null so that null is returned.
                ref = UnversionedReference.getDao().queryForId(descriptor.getEntityId());
            }
            catch (SQLException e)
            {
                DpsLog.e(DATABASE, e);
            }
        }

        // point the reference at the entity when their versions differ
        if (ref != null && !Objects.equals(descriptor.getVersion(), ref.getLatest().getVersion()))
        {
            // Unchecked cast: the caller's T must be the runtime type of the entity passed in. The
            // update runs after DATABASE_LOCK has been released.
            ref.setLatest((T) descriptor);
            ref.update(true);
        }

        return ref;
    }

	// endregion

    // region preflight
    public MasterAccount createMasterAccount(String customerId,
                                             String customerName,
                                             ArrayList<String> accounts,
                                             ArrayList<PreflightPublication> publications)
    {
        MasterAccount entity = new MasterAccount(customerId,
                                                 customerName,
                                                 accounts,
                                                 publications);
        // Injected and post-constructed like the other entities, with no lookup of an existing
        // account.
        _applicationGraph.inject(entity);
        entity.postConstruct();
        return entity;
    }

    public PreflightPublication createPreflightPublication(String publicationId,
                                                           String publicationName,
                                                           String sha,
                                                           String shaUrl,
                                                           ArrayList<String> entityIds)
    {
        // Returned without injection or postConstruct.
        return new PreflightPublication(publicationId,
                                        publicationName,
                                        sha,
                                        shaUrl,
                                        entityIds);
    }

    public List<MasterAccount> getPreflightMasterAccounts()
    {
        synchronized (_preflightMasterAccountsLock)
        {
            List<MasterAccount> result = null;

            synchronized (MasterAccount.DATABASE_LOCK)
            {
                try
                {
                    // A failed query leaves the result null; callers must handle null as well as
                    // an empty list.
                    result = MasterAccount.getDao().queryForAll();
                }
                catch (SQLException e)
                {

                }
            }

            if (result != null && ! result.isEmpty())
            {
                // Sorted by MasterAccount's natural ordering only when the list is non-empty; an
                // empty list is returned as is.
                Collections.sort(result);
            }

            return result;
        }
    }
    // endregion

    // region links
    public String generateVersionedHref(String unversionedHref, String version)
    {
        String[] parts = unversionedHref.split(":");
        // Expects exactly four colon-separated parts. For example, "urn:p1:article:a1" gives
        // publication "p1", a type parsed from "article" and the name "a1". An entity name
        // containing a colon, or any other shape, yields null.
        if (parts == null || parts.length != 4)
        {
            return null;
        }

        String publicationId = parts[1];
        EntityType entityType = EntityType.parse(parts[2]);
        String entityName = parts[3];

        Map<String, String> kv = new HashMap<String, String>();
        kv.put("publicationId", publicationId);
        // The type is written as its lowercased id string, the same form generateEntityId puts
        // into the urn.
        kv.put("entityType", entityType.toEdsIdString().toLowerCase());
        kv.put("entityName", entityName);
        // The segment comes from current settings, not from the href, so the result follows the
        // active segment.
        kv.put("deviceSegment", _settingsService.getSegmentName());
        kv.put("version", version);

        // With version "5" the template expands to "/publication/p1/<type
        // id>/a1;version=5?deviceSegment=<segment>".
        String href = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", kv);
        if (entityType == VIEW)
        {
            // Only VIEW hrefs get the embed-all parameter appended.
            href = _httpUtils.includeEmbedAllParam(href);
        }

        return href;
    }

    public String generateEntityId(EntityType entityType, String entityName)
    {
        // A null type or name returns null instead of a partial urn.
        if (entityType == null || entityName == null)
        {
            return null;
        }

        Map<String, String> kv = new HashMap<String, String>();
        kv.put("publicationId", _settingsService.getProjectId());
        kv.put("entityType", entityType.toEdsIdString().toLowerCase());
        kv.put("entityName", entityName);

        // The publication id comes from settings, so project "p1" and name "a1" give "urn:p1:<type
        // id>:a1", the four-part shape that generateVersionedHref splits.
        return _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", kv);
    }
    // endregion

}
