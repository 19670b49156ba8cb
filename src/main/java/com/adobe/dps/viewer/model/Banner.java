/*
 * Stores a banner card's row through ORMLite and keeps the fields that banners add to a
 * ContentElement: ad type, ad category, tap action and web link URL. A Banner is built from a
 * BannerDescriptor or read back by ORMLite, then registers itself in the DAO's object cache in
 * postConstruct. updateWith applies a newer descriptor under the write lock, merges the
 * superclass's changes with its own, marks the object unpersisted and sends one change dispatch.
 * The getters take the read lock.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.BannerDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A static banner card: a thumbnail that, when its tap action is a web link, opens its web link
 * URL (a navto:, goto:, http or file URI). The link is the banner's "url" field.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {
    /**
     * Created on the first getDao call and reused by every Banner after that.
     */
    static Dao<Banner, String> _dao;

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * getDatabaseLock hands this same object to every Banner instance.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName="adType")
    private String _adType;

    @DatabaseField(columnName="adCategory")
    private String _adCategory;

    @DatabaseField(columnName="tapAction")
    private TapAction _tapAction;

    @DatabaseField(columnName="webLinkUrl")
    private String _webLinkUrl;

    /**
     * What a tap on the banner does. A banner with no (or an unknown) tap action has a null one.
     */
    public enum TapAction {
        WEB_LINK;

        /**
         * Only "webLink" matches, in any letter case, so "WEBLINK" gives WEB_LINK; null or any
         * other text gives null.
         */
        public static TapAction parse(String s) {
            if ("webLink".equalsIgnoreCase(s)) {
                return WEB_LINK;
            }
            return null;
        }

        @Override
        public String toString() {
            // The text form is the one parse accepts, so parse(WEB_LINK.toString()) gives WEB_LINK
            // back.
            return "webLink";
        }
    }

    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Banner.class, "Banner");
        }
        return _dao;
    }

    /**
     * The no-argument constructor lets ORMLite build instances when it reads rows.
     */
    Banner() { }

    public Banner(final BannerDescriptor descriptor) {
        super(descriptor);

        _adType = descriptor.adType;
        _adCategory = descriptor.adCategory;
        // An unknown tap action string leaves _tapAction null.
        _tapAction = TapAction.parse(descriptor.tapAction);
        _webLinkUrl = descriptor.url;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // A failure here is logged and not thrown, so the banner still works but is not in the
        // cache.
        try {
            ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream is)
            throws EntityDeliveryServiceParserException {
        return _entityParser.parseBanner(is);
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(final ModificationKey modKey,
            final Object source,
            final EntityDescriptor _descriptor,
            boolean suppressSignal) {

        // The descriptor must be a BannerDescriptor; any other kind throws before a lock is taken.
        if(!(_descriptor instanceof BannerDescriptor)) {
            throw new IllegalArgumentException(
                    "You must provide a BannerDescriptor to update a Banner");
        }

        final BannerDescriptor descriptor = (BannerDescriptor)_descriptor;

        // The superclass update is passed suppressSignal=true so its changes are merged into this
        // list and sent as a single dispatch below.
        _writeLock.lock();
        final List<PropertyChange<Banner>> changeList;
        try {
            changeList = super.updateWith(modKey, source, _descriptor, true);
        } catch (final RuntimeException e) {
            // The try/finally below has not started yet, so the lock is released here before
            // rethrowing.
            _writeLock.unlock();
            throw e;
        }

        try {
            final TapAction tapAction = TapAction.parse(descriptor.tapAction);
            // A null tap action means unchanged. An unknown non-null value parses to null, so with
            // WEB_LINK stored, "other" records a change from WEB_LINK to null.
            if (descriptor.tapAction != null && tapAction != _tapAction) {
                changeList.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, source));
                _tapAction = tapAction;
            }

            // A null URL keeps the old one, and an equal URL records no change.
            if (descriptor.url != null && !descriptor.url.equals(_webLinkUrl)) {
                changeList.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, descriptor.url, source));
                _webLinkUrl = descriptor.url;
            }

            if(!changeList.isEmpty()) {
                // Changes from the superclass also count, so any change marks the banner as
                // needing to be stored.
                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();

            // The dispatch runs after the lock is released, so handlers run without it held; with
            // suppressSignal the caller gets the list to dispatch itself.
            if(!(changeList.isEmpty() || suppressSignal)) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    public TapAction getTapAction() {
        _readLock.lock();
        try {
            return _tapAction;
        } finally {
            _readLock.unlock();
        }
    }

    public String getWebLinkUrl() {
        _readLock.lock();
        try {
            return _webLinkUrl;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A banner can be shown once its content has been fetched, that is when it is no longer a
     * shell.
     */
    public boolean isFunctional() {
        return !isShell();
    }

    @Override
    public String toString() {
        return "[Banner " + getId() + " -- " + hashCode() + "]";
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        // Every Banner uses the shared DAO from getDao.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public String getType() {
        return "Banner";
    }
}
