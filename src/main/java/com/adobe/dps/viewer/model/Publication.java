/*
 * Publication entity stored as an ORMLite table row and built from a PublicationDescriptor,
 * keeping its title, sharing and search flags, and several link hrefs. After the descriptor
 * constructor, postConstruct registers the object in the DAO's object cache and builds and
 * persists a CollectionElement over a FilteredCollection for the top-level content. updateWith
 * compares a newer descriptor with the current fields under the write lock and records one
 * PropertyChange for each field that differs. It dispatches those changes only after the lock is
 * released. Getters read under the read lock, and a row loaded from the database reloads its
 * top-level element lazily on first access.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.PublicationDescriptor;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents a publication in the Entity Delivery Service. It can be browsed
 * via its topLevelContent.
 */
@DatabaseTable
public class Publication extends Entity<Publication> {
    /**
     * Static and shared by all instances; Publication$$StaticInjection sets it, and it must be set
     * before the first getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Set by member injection (Publication$$InjectAdapter.injectMembers); jsonToDescriptor calls
     * it to parse incoming JSON.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Set by member injection; postConstruct and updateWith use it to build the top-level
     * FilteredCollection and CollectionElement.
     */
    @Inject
    EntityFactory _entityFactory;

    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;

    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * Not persisted. False means the foreign _topLevelContent reference still has to be re-queried
     * by id before use; only the descriptor constructor starts it at true.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

    /**
     * Foreign column, so the table stores a reference to the CollectionElement row rather than the
     * element's fields.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    @DatabaseField(columnName = "logo")
    private String _logoHref;

    @DatabaseField(columnName = "pushEndpointHref")
    private String _pushEndpointHref;

    @DatabaseField(columnName = "getArticleProductIdsHref")
    private String _getArticleProductIdsHref;

    /**
     * Not a database field, so a Publication read back from the database has it null;
     * postConstruct then builds no element and isSimilar compares a null top-level href.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * Created lazily by getDao and shared by every Publication.
     */
    static Dao<Publication, String> _dao;

    /**
     * Builds the DAO through the injected PersistenceManager on the first call and returns the
     * same instance after that.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }

    /**
     * No-arg constructor used by Publication$$InjectAdapter.get(); it leaves
     * _hasLoadedTopLevelContent false, so the first getTopLevelContent re-reads the element from
     * the database.
     */
    Publication() {

    }

    public Publication(final PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);
        // Marked loaded because postConstruct builds the element from the descriptor instead of
        // reading it from the database.
        _hasLoadedTopLevelContent.set(true);
        final Map<String, LinkDescriptor> links = desc.links;

        // Each link is optional; a missing key leaves its href null.
        if (links != null) {
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }
            if (links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
            if (links.containsKey("getArticleProductIds")) {
                _getArticleProductIdsHref = links.get("getArticleProductIds").href;
            }
        }
        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);
        // The chosen descriptor follows the priority order of getTopLevelContentDescriptor and is
        // kept until postConstruct turns it into an element.
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);

        if (_topLevelContentDescriptor == null) {
            // A shell descriptor is allowed to have no top-level content, so the error is logged
            // only for full descriptors.
            if (desc.isShell == false) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        } else {
            // Set the publication id that owns this content
            _topLevelContentDescriptor.publicationId = this.getId();
        }
    }

    /**
     * Runs after the descriptor constructor. It puts this instance in the cache with silentPut
     * and, only when a top-level descriptor was found, creates the element and persists the
     * collection before the element.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        try {
            // Assumes the DAO's object cache is a ModelObjectCache; any other cache type would
            // cause a ClassCastException here.
            final ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
            // Store this publication in the object cache
            objectCache.silentPut(Publication.class, getId(), this);
        } catch (final SQLException e1) {
            DpsLog.e(DpsLogCategory.DATABASE, e1, "Failed to add a Publication to the ModelObjectCache");
        }
        if (_topLevelContentDescriptor != null) {
            // Create the element and filteredCollection for the publication topLevelContent
            final FilteredCollection topLevelContentFilteredCollection = _entityFactory
                    .getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, topLevelContentFilteredCollection, -1, 0, null, null);

            // A SQL failure is only logged; _topLevelContent stays set in memory even when its row
            // was not written.
            try {
                topLevelContentFilteredCollection.persist();
                _topLevelContent.persist();
            } catch (final SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    /**
     * Merges a newer descriptor into this object and returns every change, including those from
     * super. Changes are dispatched only when consumePendingChanges is false. Null or absent
     * descriptor values keep the current ones.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(final ModificationKey modKey, final Object eventKey, final EntityDescriptor desc, final boolean consumePendingChanges) {
        // Checked before locking, so a wrong descriptor type throws without taking the lock.
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }
        final PublicationDescriptor pubDesc = (PublicationDescriptor) desc;
        _writeLock.lock();

        final List<PropertyChange<Publication>> changes;
        // The main try/finally below has not started yet, so if super throws, the lock must be
        // released here before rethrowing.
        try {
            changes = super.updateWith(modKey, eventKey, desc, true);
        } catch (final RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }

        try {
            if (pubDesc.title != null && !pubDesc.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(this, "title", _title, pubDesc.title, eventKey));
                _title = pubDesc.title;
            }

            // Boxed comparison: for a descriptor true against a current false, the change records
            // old false and new true.
            if (pubDesc.socialSharingEnabled != null && !pubDesc.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, pubDesc.socialSharingEnabled, eventKey));
                _isSocialSharingEnabled = pubDesc.socialSharingEnabled;
            }

            // The search, push and product-id links are compared only when the links map also
            // holds getEntity; otherwise all four hrefs keep their current values.
            if (pubDesc.links != null && pubDesc.links.containsKey("getEntity")) {
                final String getEntityHref = pubDesc.links.get("getEntity").href;
                if (!getEntityHref.equals(_getEntityHref)) {
                    changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, getEntityHref, eventKey));
                    _getEntityHref = getEntityHref;
                }

                if (pubDesc.links.containsKey("search")) {
                    final String searchHref = pubDesc.links.get("search").href;
                    if (!searchHref.equals(_searchHref)) {
                        changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, searchHref, eventKey));
                        _searchHref = searchHref;
                    }
                }

                if (pubDesc.links.containsKey("registerDeviceForPushNotifications")) {
                    final String pushEndpointHref = pubDesc.links.get("registerDeviceForPushNotifications").href;
                    if (!pushEndpointHref.equals(_pushEndpointHref)) {
                        changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, pushEndpointHref, eventKey));
                        _pushEndpointHref = pushEndpointHref;
                    }
                }

                if (pubDesc.links.containsKey("getArticleProductIds")) {
                    final String articleIdsHref = pubDesc.links.get("getArticleProductIds").href;
                    if (!articleIdsHref.equals(_getArticleProductIdsHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getArticleProductIdsHref", _getArticleProductIdsHref, articleIdsHref, eventKey));
                        _getArticleProductIdsHref = articleIdsHref;
                    }
                }
            }

            // Recomputed from the descriptor whether or not the links block ran. A descriptor with
            // searchEnabled true but no search link therefore turns search off, while _searchHref
            // keeps its old value.
            final boolean isSearchEnabled = getIsSearchEnabledFromDesc(pubDesc);
            if (isSearchEnabled != _isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, isSearchEnabled, eventKey));
                _isSearchEnabled = isSearchEnabled;
            }

            final CollectionDescriptor topLevelContentDesc = getTopLevelContentDescriptor(pubDesc);
            // Only logged; the method goes on and still applies the other changes.
            if (topLevelContentDesc == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
            // A new element is built when none exists yet or when the descriptor's entity id
            // differs from the current content's. An unchanged id, or a descriptor without
            // top-level content, keeps the existing element.
            if (getTopLevelContent() == null || (topLevelContentDesc != null && !topLevelContentDesc.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                // The old element is captured only to report it as the previous value; it is not
                // deleted here.
                final CollectionElement oldElement = getTopLevelContent();
                // The topLevelContent changed. Create an element and filtered collection for it
                // FilteredCollection will re-use existing filteredCollection if available
                final FilteredCollection topLevelContentFilteredCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDesc);
                _topLevelContent = _entityFactory.createCollectionElement(null, topLevelContentFilteredCollection, 0, 0, null, null);

                try {
                    topLevelContentFilteredCollection.persist();
                    _topLevelContent.persist();
                } catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldElement, _topLevelContent, eventKey));
            }

            // A missing logo link keeps the current logo; it does not clear it.
            final String logoHref = getLogoHrefFromDesc((PublicationDescriptor) desc);
            if (logoHref != null && !logoHref.equals(_logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, logoHref, eventKey));
                _logoHref = logoHref;
            }

            // Any recorded change marks the object as needing a persist; this method never writes
            // to the database itself.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // The lock is released before dispatching, so listeners can call the locked getters.
            // If the try block throws, the changes gathered so far are still dispatched before the
            // exception propagates.
            _writeLock.unlock();
            if (!changes.isEmpty() && !consumePendingChanges) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    /**
     * True only when all three hold: searchEnabled, the flag for the current environment
     * (preflight or production), and a search link. For example, in production with searchEnabled
     * and searchPreflightEnabled true but searchProductionEnabled false, the result is false.
     */
    private boolean getIsSearchEnabledFromDesc(final PublicationDescriptor pubDesc) {
        final String searchHref = getSeachHrefFromDesc(pubDesc);
        if (MainApplication.isPreflight()) {
            return PrimitiveUtils.safeAssign(pubDesc.searchEnabled) && PrimitiveUtils.safeAssign(pubDesc.searchPreflightEnabled) && searchHref != null;
        } else {
            return PrimitiveUtils.safeAssign(pubDesc.searchEnabled) && PrimitiveUtils.safeAssign(pubDesc.searchProductionEnabled) && searchHref != null;
        }
    }

    /**
     * Returns null when the links map is null or has no search entry.
     */
    private String getSeachHrefFromDesc(final PublicationDescriptor pubDesc) {
        String searchHref = null;
        if (pubDesc.links != null && pubDesc.links.containsKey("search")) {
            searchHref = pubDesc.links.get("search").href;
        }
        return searchHref;
    }

    /**
     * Returns null when the links map is null or has no push registration entry.
     */
    private String getPushEndpointHrefFromDesc(final PublicationDescriptor pubDesc) {
        String pushHref = null;
        if (pubDesc.links != null && pubDesc.links.containsKey("registerDeviceForPushNotifications")) {
            pushHref = pubDesc.links.get("registerDeviceForPushNotifications").href;
        }
        return pushHref;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(jsonStream);
    }

    /**
     * Reads under the read lock so a caller never sees a value in the middle of updateWith.
     */
    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSearchEnabled() {
        _readLock.lock();
        try {
            return _isSearchEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
        _readLock.lock();
        try {
            return _isSocialSharingEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Only the first call swaps in the row re-queried by id, and getAndSet makes that happen at
     * most once. A failed query is logged and never retried, so the earlier reference is still
     * returned.
     */
    public CollectionElement getTopLevelContent() {
        if (!_hasLoadedTopLevelContent.getAndSet(true)) {
            if (_topLevelContent != null) {
                try {
                    _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                } catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
                }
            }
        }
        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLogoHref() {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchHref() {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPushEndpointHref() {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGetArticleProductIdsHref() {
        _readLock.lock();
        try {
            return _getArticleProductIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * One lock object shared by all Publication instances, handed to the base class through
     * getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public String getType() {
        return "Publication";
    }

    /**
     * Returns true at once if the base check passes. Otherwise it requires the logo, top-level
     * href, search flag, search href and push href all to match the descriptor, and returns false
     * at the first mismatch. Any descriptor that is not a PublicationDescriptor causes a
     * ClassCastException.
     */
    @Override
    public boolean isSimilar(final EntityDescriptor desc) {
        final boolean superCheck = super.isSimilar(desc);
        if (superCheck) {
            return true;
        }

        final PublicationDescriptor otherPubDesc = (PublicationDescriptor) desc;
        if (!Objects.equal(getLogoHref(), getLogoHrefFromDesc(otherPubDesc))) {
            return false;
        }
        // For a Publication loaded from the database this is null. A descriptor that has top-level
        // content then gives a null against non-null href mismatch, and the method returns false.
        final ContentDescriptor contentDesc = _topLevelContentDescriptor == null ? null : _topLevelContentDescriptor;
        final String tlcHref = contentDesc == null ? null : contentDesc.selfHref;
        final ContentDescriptor otherContentDesc = getTopLevelContentDescriptor(otherPubDesc);
        boolean isEqual = Objects.equal(tlcHref, otherContentDesc == null ? null : otherContentDesc.selfHref);
        if (!isEqual) {
            return false;
        }
        isEqual = Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(otherPubDesc));
        if (!isEqual) {
            return false;
        }
        isEqual = Objects.equal(getSearchHref(), getSeachHrefFromDesc(otherPubDesc));
        if (!isEqual) {
            return false;
        }
        isEqual = Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(otherPubDesc));
        if (!isEqual) {
            return false;
        }
        return true;
    }

    /**
     * Takes the first match in this order: the embedded topLevelContent, the tablet content
     * (tablets only), the phone content, then the same three as browse-page links turned into
     * shell descriptors. For example, a descriptor holding both tablet and phone content gives the
     * tablet one on a tablet and the phone one elsewhere. pubDesc.topLevelContent must be
     * non-null, and links is read only when no embedded entry matched.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(final PublicationDescriptor pubDesc) {
        if (pubDesc.topLevelContent.containsKey("topLevelContent")) {
            return pubDesc.topLevelContent.get("topLevelContent");
        } else if (MainApplication.isTablet() && pubDesc.topLevelContent.containsKey("topLevelTabletContent")) {
            return pubDesc.topLevelContent.get("topLevelTabletContent");
        } else if (pubDesc.topLevelContent.containsKey("topLevelPhoneContent")) {
            return pubDesc.topLevelContent.get("topLevelPhoneContent");
        } else if (pubDesc.links.containsKey("topLevelContentBrowsePage")) {
            return linkToCollectionDesc(pubDesc.links.get("topLevelContentBrowsePage"));
        } else if (MainApplication.isTablet() && pubDesc.links.containsKey("topLevelTabletContentBrowsePage")) {
            return linkToCollectionDesc(pubDesc.links.get("topLevelTabletContentBrowsePage"));
        } else if (pubDesc.links.containsKey("topLevelPhoneContentBrowsePage")) {
            return linkToCollectionDesc(pubDesc.links.get("topLevelPhoneContentBrowsePage"));
        } else {
            return null;
        }
    }

    /**
     * Builds a shell CollectionDescriptor from a link. One LinkDescriptor instance serves as both
     * self and latestVersion, and entityId and name are cast from otherData, so any non-String
     * value there causes a ClassCastException.
     */
    private static CollectionDescriptor linkToCollectionDesc(final LinkDescriptor link) {
        final CollectionDescriptor desc = new CollectionDescriptor();
        desc.selfHref = link.href;
        desc.entityId = (String) link.otherData.get("entityId");
        desc.name = (String) link.otherData.get("entityName");
        final Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        final LinkDescriptor selfLink = new LinkDescriptor();
        selfLink.name = "self";
        selfLink.href = link.href;
        links.put("self", selfLink);
        links.put("latestVersion", selfLink);
        desc.links = links;
        desc.isShell = true;
        return desc;
    }

    /**
     * Returns null when the links map is null or has no logo entry.
     */
    private String getLogoHrefFromDesc(final PublicationDescriptor desc) {
        String logoHref = null;
        if (desc.links != null && desc.links.containsKey("logo")) {
            logoHref = desc.links.get("logo").href;
        }
        return logoHref;
    }

}
