/*
 * Holds the descriptive fields shared by synchronized content such as articles, collections and
 * banners, stored as ORMLite columns, and keeps them consistent under the read and write locks
 * inherited from Entity. An element is built either empty, through the package-private constructor
 * used by the injection adapter, or from a ContentDescriptor; later descriptors are merged in by
 * updateWith, which returns one PropertyChange per changed field and dispatches them after
 * unlocking. The static queryById checks the injected ModelObjectCache first and then the
 * subtype's DAO. Entitlement checks pass the split product IDs to the injected EntitlementService,
 * and the refresh methods reuse a running operation of the same kind or start a new one.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.Entitlement;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.RefreshEntitlementsOperation;
import com.adobe.dps.viewer.operation.RefreshOffersOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Represents a piece of synchronized content, such as an Article or a
 * Collection, and holds all properties common to any content element.
 *
 * @param <T>
 *            The type that extends this base class.
 */
public class ContentElement <T extends ContentElement> extends Entity<T>
{

    /**
     * Static, so static injection has to run before queryById or queryByIdFromCache is called;
     * until then the field is null and any cache lookup throws NullPointerException.
     */
    @Inject
    static ModelObjectCache _modelObjectCache;
    /**
     * Set per instance by member injection; isEntitled and hasEntitlement call it without a null
     * check, so an element that has not been injected cannot answer entitlement questions.
     */
    @Inject
    EntitlementService _entitlementService;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "shortTitle")
    private String _shortTitle;

    @DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
    private String _abstract;

    @DatabaseField(columnName = "shortAbstract")
    private String _shortAbstract;

    @DatabaseField(columnName = "category")
    private String _category;

    @DatabaseField(columnName = "author")
    private String _author;

    @DatabaseField(columnName = "advertiser")
    private String _advertiser;

    @DatabaseField(columnName = "isAd")
    private boolean _isAd;

    @DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref;

    @DatabaseField(columnName = "socialSharingUrl")
    private String _socialSharingUrl;

    @DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _socialSharingImageHref;

    /**
     * Kept as one joined string so the IDs fit a single column; updateWith compares the joined
     * form, and getProductIds rebuilds a list from it on every read.
     */
    @DatabaseField(columnName = "productIds")
    // Comma Delimited IDs
    private String _productIds;

    @DatabaseField(columnName = "isUpgradePending")
    private boolean _isUpgradePending;

    @DatabaseField(columnName = "importance")
    private String _importance;

    @DatabaseField(columnName = "availabilityDate")
    private Date _availabilityDate;

    /**
     * Stored whole as a serialized list; updateWith decides whether keywords changed by comparing
     * the String.valueOf form of both lists, not the lists themselves.
     */
    @DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _keywords;

    @DatabaseField(columnName = "url")
    private String _url;

    /**
     * Makes the check for a running refresh and the start of a new one a single step, so two
     * concurrent callers cannot both pass the check and start two refreshes.
     */
    private final Object _refreshEntitlementsLock = new Object();

    /**
     * Same role as the entitlements lock, but for refreshOffers; the two locks are separate, so an
     * entitlement refresh and an offers refresh can be started at the same time.
     */
    private final Object _refreshOffersLock = new Object();

    @DatabaseField(columnName = "department")
    private String _department;

    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl;

    /**
     * Returns a {@link ContentElement} of the supplied subtype with a
     * corresponding ID given that a {@link ContentElement} of the supplied
     * subtype with that ID exists in the database. The caller must assert that
     * the subtype is correct and cast the returned object correctly or handle
     * any class cast exceptions.
     *
     * @param id      the ID of the item to retrieve from the database.
     * @param subtype the subtype of the entity, such as "Article" or
     *                "Collection".
     * @return the specified typed object if it exists.
     */
    public static ContentElement<?> queryById(String id, String subtype)
            throws SQLException
    {
        {
            // A cache hit returns at once, without touching the database or taking any subtype's
            // DATABASE_LOCK.
            ContentElement<?> objectFromCache = queryByIdFromCache(id, subtype);
            if (objectFromCache != null)
            {
                return objectFromCache;
            }
        }

        // Switching on a null subtype throws NullPointerException; an unknown subtype falls
        // through to the default and returns null, exactly like an ID that is not found.
        switch (subtype)
        {
            case "Article":
                // Each subtype's DAO is queried only while holding that subtype's own
                // DATABASE_LOCK, so reads of one table do not wait on writes to another.
                synchronized (Article.DATABASE_LOCK)
                {
                    return Article.getDao().queryForId(id);
                }

            case "Collection":
                synchronized (Collection.DATABASE_LOCK)
                {
                    return Collection.getDao().queryForId(id);
                }

            // The owning collection's ID is derived from the filtered ID and that collection is
            // loaded; the collection then returns or builds the filtered view, so a missing parent
            // gives null.
            case "FilteredCollection":
                // Filtered Collections are not stored in the database.
                // They get created dynamically.
                Entity collection = Collection.queryForId(
                        Collection.getCollectionIdFromFilteredCollectionId(id),
                        "Collection");

                if (collection != null)
                {
                    return ((Collection) collection).getOrCreateFilteredCollection(id);
                }
                else
                {
                    return null;
                }
            case "Banner":
                synchronized (Banner.DATABASE_LOCK)
                {
                    // The banner DAOs are cast to ContentElement here, unlike the Article and
                    // Collection branches.
                    return (ContentElement) Banner.getDao().queryForId(id);
                }
            case "DynamicBanner":
                synchronized (DynamicBanner.DATABASE_LOCK)
                {
                    return (ContentElement) DynamicBanner.getDao().queryForId(id);
                }
            default:
                return null;
        }
    }

    /**
     * Every listed field is set to its empty value; the injection adapter's get() calls this
     * constructor and then injects the entitlement service and the Entity members.
     */
    ContentElement()
    {
        _title = null;
        _shortTitle = null;
        _abstract = null;
        _shortAbstract = null;
        _category = null;
        _author = null;
        _advertiser = null;
        _isAd = false;
        _thumbnailHref = null;
        _socialSharingUrl = null;
        _socialSharingImageHref = null;
        _productIds = null;
        _isUpgradePending = false;
        _importance = null;
        _availabilityDate = null;
        _keywords = null;
        _url = null;
    }

    /**
     * Copies every descriptor field as given, nulls included, unlike updateWith, which skips null
     * fields; super(descriptor) runs first so the Entity part is set before the content fields.
     */
    protected ContentElement(final ContentDescriptor descriptor)
    {
        super(descriptor);
        _title = descriptor.title;
        _shortTitle = descriptor.shortTitle;
        _abstract = descriptor.longAbstract;
        _shortAbstract = descriptor.shortAbstract;
        _category = descriptor.category;
        _department = descriptor.department;
        _author = descriptor.author;
        _authorUrl = descriptor.authorUrl;
        // descriptor.isAd is a boxed value (updateWith checks it against null), so it is converted
        // to a primitive through PrimitiveUtils.safeAssign.
        _isAd = PrimitiveUtils.safeAssign(descriptor.isAd);
        // For example ["p1", "p2"] is stored as "p1,p2"; an empty list is stored as an empty
        // string, which getProductIds reads back as an empty list, and null stays null.
        _productIds = (descriptor.productIds != null) ?
                Joiner.on(',')
                        .join(descriptor.productIds) :
                null;
        _importance = descriptor.importance;
        _advertiser = descriptor.advertiser;
        _keywords = descriptor.keywords;
        _url = descriptor.url;
        _availabilityDate = descriptor.availabilityDate;
        _socialSharingUrl = descriptor.socialShareUrl;

        // Only the "thumbnail" and "socialSharing" keys are read; when a key or the whole map is
        // absent, the matching href stays null.
        final Map<String, LinkDescriptor> links = descriptor.links;
        if (links != null)
        {
            if (links.containsKey("thumbnail"))
            {
                final LinkDescriptor thumb = links.get("thumbnail");
                _thumbnailHref = new DynamicSizedImageHref(thumb);
            }

            if (links.containsKey("socialSharing"))
            {
                final LinkDescriptor thumb = links.get("socialSharing");
                _socialSharingImageHref = new DynamicSizedImageHref(thumb);
            }
        }

    }

    /**
     * Merges a newer descriptor into this element: a null descriptor field means "not supplied"
     * and leaves the stored value alone, so an update never clears a field. The returned list
     * holds the Entity changes followed by this class's changes, and it is also dispatched unless
     * suppressChangeSignal is true.
     */
    @Override
    public List<PropertyChange<T>> updateWith(
            final ModificationKey key, final Object source,
            final EntityDescriptor descriptor, boolean suppressChangeSignal)
    {
        // The type check runs before the write lock is taken, so a wrong descriptor type throws
        // without changing or locking anything.
        if (!(descriptor instanceof ContentDescriptor))
        {
            throw new IllegalArgumentException(
                    "You must provide a ContentDescriptor to update a ContentElement");
        }
        final ContentDescriptor contentDescriptor =
                (ContentDescriptor) descriptor;

        // The lock is taken before calling super, so the Entity fields and the content fields
        // change under one hold; super is called with suppression true so that the combined list
        // is dispatched only once, at the end.
        _writeLock.lock();

        List<PropertyChange<T>> changeRecords;
        // super.updateWith has its own try because changeRecords must be assigned before the
        // finally block below reads it; if super throws, the lock is released by hand and the
        // exception is rethrown, with no signal.
        try {
            changeRecords = super.updateWith(key, source, contentDescriptor, true);
        } catch (final RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }
        try
        {

            // Each field follows the same rule: a record is added only when the new value is
            // non-null and differs by equals. For example, a stored title "A" and a descriptor
            // title "A" add nothing, while "B" adds a record from "A" to "B" and stores "B".
            if ((contentDescriptor.title != null) && !contentDescriptor.title.equals(_title))
            {
                changeRecords.add(new PropertyChange(this, "title", _title, contentDescriptor.title, null));

                _title = contentDescriptor.title;
            }

            if (contentDescriptor.shortTitle != null &&
                    !contentDescriptor.shortTitle.equals(_shortTitle))
            {
                changeRecords.add(new PropertyChange(this, "shortTitle", _shortTitle, contentDescriptor.shortTitle, null));
                _shortTitle = contentDescriptor.shortTitle;
            }

            if (contentDescriptor.longAbstract != null && !contentDescriptor.longAbstract.equals(_abstract))
            {
                changeRecords.add(new PropertyChange(this, "abstract", _abstract, contentDescriptor.longAbstract, null));
                _abstract = contentDescriptor.longAbstract;
            }

            if (contentDescriptor.shortAbstract != null && !contentDescriptor.shortAbstract.equals(_shortAbstract))
            {
                changeRecords.add(new PropertyChange(this, "shortAbstract", _shortAbstract,
                        contentDescriptor.shortAbstract, null));
                _shortAbstract = contentDescriptor.shortAbstract;
            }

            if ((contentDescriptor.category != null &&
                    !contentDescriptor.category.equals(_category)))
            {
                changeRecords.add(new PropertyChange(this, "category", _category, contentDescriptor.category, null));
                _category = contentDescriptor.category;
            }

            if (contentDescriptor.department != null && !contentDescriptor.department.equals(_department))
            {
                changeRecords.add(new PropertyChange(this, "department", _department, contentDescriptor.department, null));
                _department = contentDescriptor.department;
            }

            if ((contentDescriptor.author != null &&
                    !contentDescriptor.author.equals(_author)))
            {
                changeRecords.add(new PropertyChange(this, "author", _author, contentDescriptor.author, null));
                _author = contentDescriptor.author;
            }

            if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(_authorUrl))
            {
                changeRecords.add(new PropertyChange(this, "authorUrl", _authorUrl, contentDescriptor.authorUrl, null));
                _authorUrl = contentDescriptor.authorUrl;
            }

            if (contentDescriptor.advertiser != null &&
                    !contentDescriptor.advertiser.equals(_advertiser))
            {
                changeRecords.add(new PropertyChange(this, "advertiser", _advertiser, contentDescriptor.advertiser, null));
                _advertiser = contentDescriptor.advertiser;
            }

            // isAd is a Boolean, so the null check has to come first; comparing a null Boolean
            // with the primitive would unbox it and throw NullPointerException.
            if (contentDescriptor.isAd != null &&
                    _isAd != contentDescriptor.isAd)
            {
                changeRecords.add(new PropertyChange(this, "isAd", _isAd, contentDescriptor.isAd, null));
                _isAd = contentDescriptor.isAd;
            }

            // The comparison uses the joined string: ["a", "b"] becomes "a,b" and matches a stored
            // "a,b", so no record is added. The record's old value is the split list from
            // getProductIds, taken before _productIds is overwritten.
            if (contentDescriptor.productIds != null)
            {
                final String newProductIds = Joiner.on(',')
                        .join(contentDescriptor.productIds);
                if (!newProductIds.equals(_productIds))
                {
                    changeRecords.add(new PropertyChange(this, "productIds", getProductIds(), contentDescriptor.productIds, null));
                    _productIds = newProductIds;
                }
            }

            // String forms are compared, so a stored null is read as "null" and any non-null
            // descriptor list counts as a change; two lists with the same entries in the same
            // order give equal strings.
            final List<String> keywords = contentDescriptor.keywords;
            if (keywords != null &&
                    !String.valueOf(keywords).equals(String.valueOf(this.getKeywords())))
            {
                changeRecords.add(new PropertyChange(this, "keywords", this.getKeywords(), contentDescriptor.keywords, null));
                _keywords = contentDescriptor.keywords;
            }

            if (contentDescriptor.importance != null &&
                    !contentDescriptor.importance.equals(_importance))
            {
                changeRecords.add(new PropertyChange(this, "importance", _importance, contentDescriptor.importance, null));
                _importance = contentDescriptor.importance;
            }

            if (contentDescriptor.socialShareUrl != null &&
                    !contentDescriptor.socialShareUrl.equals(_socialSharingUrl))
            {
                changeRecords.add(new PropertyChange(this, "socialSharingUrl", _socialSharingUrl, contentDescriptor.socialShareUrl, null));
                _socialSharingUrl = contentDescriptor.socialShareUrl;
            }

            // Only the thumbnail link is merged here; _socialSharingImageHref is assigned only in
            // the descriptor constructor, so this method leaves it as it is.
            if (contentDescriptor.links != null)
            {
                final Map<String, LinkDescriptor> links = contentDescriptor.links;
                if (links.containsKey("thumbnail"))
                {
                    final LinkDescriptor thumb = links.get("thumbnail");
                    final DynamicSizedImageHref thumbnailHref = new DynamicSizedImageHref(thumb);
                    // A new href is built from the link and compared with the current one through
                    // DynamicSizedImageHref.equals; only a difference adds a record and replaces
                    // the stored href.
                    if (!thumbnailHref.equals(_thumbnailHref))
                    {
                        changeRecords.add(new PropertyChange(this, "thumbnailHref", this._thumbnailHref, thumbnailHref, null));
                        _thumbnailHref = thumbnailHref;
                    }
                }
            }

            // Any change, including one reported by the Entity part, marks the element as unsaved;
            // an update that changes nothing leaves the persisted flag as it was.
            if (!changeRecords.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            // The lock is released before dispatch, so listeners run without the write lock held;
            // with suppressChangeSignal true, the caller is left to dispatch the returned list
            // itself.
            _writeLock.unlock();
            if(!changeRecords.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeRecords);
            }
        }
        return changeRecords;
    }

    /**
     * @return the title of the content element.
     */
    public String getTitle()
    {
        // Each getter reads under the read lock, so it never sees a field halfway through an
        // updateWith call.
        _readLock.lock();
        try
        {
            return _title;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the short title of the content element.
     */
    public String getShortTitle()
    {
        _readLock.lock();
        try
        {
            return _shortTitle;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the abstract text of the content element.
     */
    public String getAbstract()
    {
        _readLock.lock();
        try
        {
            return _abstract;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the short abstract text of the content element.
     */
    public String getShortAbstract()
    {
        _readLock.lock();
        try
        {
            return _shortAbstract;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the category of the content element.
     */
    public String getCategory()
    {
        _readLock.lock();
        try
        {
            return _category;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the department of the content element.
     */
    public String getDepartment()
    {
        _readLock.lock();
        try
        {
            return _department;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the author of the content element.
     */
    public String getAuthor()
    {
        _readLock.lock();
        try
        {
            return _author;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the author url of the content element
     */
    public String getAuthorUrl() {
        _readLock.lock();
        try
        {
            return _authorUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    /**
     * @return the advertiser associated with the content element.
     */
    public String getAdvertiser()
    {
        _readLock.lock();
        try
        {
            return _advertiser;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return whether or not this is an advertisement.
     */
    public boolean isAd()
    {
        _readLock.lock();
        try
        {
            return _isAd;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return an image href for a dynamically sized thumbnail.
     */
    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        _readLock.lock();
        try
        {
            return _thumbnailHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return a url that will be used for social sharing.
     */
    public String getSocialSharingUrl()
    {
        _readLock.lock();
        try
        {
            return _socialSharingUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return a reference to a social sharing image.
     */
    public DynamicSizedImageHref getDynamicSocialSharingImageHref()
    {
        _readLock.lock();
        try
        {
            return _socialSharingImageHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return a list of keywords.
     */
    public List<String> getKeywords()
    {
        _readLock.lock();
        try
        {
            return _keywords;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getUrl()
    {
        _readLock.lock();
        try
        {
            return _url;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return a list of product IDs associated with this content.
     */
    public List<String> getProductIds()
    {
        _readLock.lock();
        try
        {
            // A new list is built on every call, for example "a,b" becomes [a, b]. A null or empty
            // stored value gives an empty list.
            return (_productIds != null && !_productIds.isEmpty()) ? Lists.newArrayList(Splitter.on(',').split(_productIds)) : new ArrayList<>();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getImportance()
    {
        _readLock.lock();
        try
        {
            return _importance;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getAvailabilityDate()
    {
        _readLock.lock();
        try
        {
            return _availabilityDate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Same as {@code isEntitled(false)}.
     *
     * @return True if the entitlement exists and is true, False if it's not.
     */
    public boolean isEntitled()
    {
        return isEntitled(false);
    }

    /**
     * @param forceUpdate passed on to the entitlement service lookup.
     * @return True if the entitlement exists and is true, False if it's not.
     */
    public boolean isEntitled(boolean forceUpdate)
    {
        // The lookup uses the split product IDs, so an element with no IDs asks with an empty
        // list; a missing entitlement and an entitlement whose isEntitlement is false both give
        // false.
        final Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), forceUpdate);
        return entitlement != null && entitlement.isEntitlement();
    }

    /**
     * @return True if the entitlement exists. False otherwise
     */
    public boolean hasEntitlement()
    {
        // Uses the lookup overload without forceUpdate and only checks that an entitlement exists,
        // whatever its isEntitlement value.
        final Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds());
        return entitlement != null;
    }

    /**
     * Returns the running refresh when the current state-changing operation is a
     * RefreshEntitlementsOperation; otherwise it creates one through the operation factory and
     * starts it on the shared executor.
     */
    public RefreshEntitlementsOperation refreshEntitlements()
    {
        synchronized (_refreshEntitlementsLock)
        {
            final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
            // A refresh is already running
            if (currentStateChangingOperation instanceof RefreshEntitlementsOperation)
            {
                return (RefreshEntitlementsOperation) currentStateChangingOperation;
            }

            final RefreshEntitlementsOperation operation =
                    _operationFactory.createRefreshEntitlementsOperation(this);

            try
            {
                // A DoubleStartException is only logged, and the operation is still returned to
                // the caller.
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return operation;
        }
    }

    /**
     * Unlike refreshEntitlements, this scans every current operation, not just the state-changing
     * one, and returns the first RefreshOffersOperation it finds.
     */
    public RefreshOffersOperation refreshOffers()
    {
        synchronized (_refreshOffersLock)
        {
            for (final Operation<?> operation : getCurrentOperations().values())
            {
                if (operation instanceof RefreshOffersOperation)
                {
                    return (RefreshOffersOperation) operation;
                }
            }

            final RefreshOffersOperation operation =
                    _operationFactory.createRefreshOffersOperation(this);

            try
            {
                operation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return operation;
        }
    }

    /**
     * This class has no table of its own, so it logs an error and returns null; the subtype locks
     * used in queryById are the DATABASE_LOCK fields of Article, Collection, Banner and
     * DynamicBanner.
     */
    @Override
    protected Object getDatabaseLock()
    {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        return null;
    }

    /**
     * Handles the same subtypes as queryById and returns null for any other; a filtered collection
     * comes from its cached parent collection, or null when that parent is not cached.
     */
    private static ContentElement<?> queryByIdFromCache(String id, String type)
            throws SQLException
    {
        switch (type) {
            case "Article":
                return _modelObjectCache.get(Article.class, id);

            case "Collection":
                return _modelObjectCache.get(Collection.class, id);

            case "FilteredCollection":
                // Filtered Collections are not stored in the database.
                // They are created dynamically.
                Collection collection = _modelObjectCache.get(Collection.class,
                                                              Collection.getCollectionIdFromFilteredCollectionId(id));

                if (collection != null)
                {
                    return collection.getOrCreateFilteredCollection(id);
                }
                else {
                    return null;
                }

            case "Banner":
                return _modelObjectCache.get(Banner.class, id);
            case "DynamicBanner":
                return _modelObjectCache.get(DynamicBanner.class, id);
            default:
                return null;
        }
    }

    /**
     * Returns null here; queryById gets its DAOs from each subtype's static getDao.
     */
    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * Returns null here, for any input stream.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonObjectInputStream) throws EntityDeliveryServiceParserException {
        return null;
    }
}
