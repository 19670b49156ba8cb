package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This class represents a join between {@link Layout} and {@link CardTemplate} objects
 *
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent {

    /**
     * Static field set by LayoutCardTemplate$$StaticInjection. getDao dereferences it, so that
     * injection must run first.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /** The object used to synchronize database access */
    public final static java.lang.Object DATABASE_LOCK = new Object();

    /**
     * Created on the first getDao call and reused after that.
     */
    static Dao<LayoutCardTemplate, Integer> _dao;

    /**
     * @return Get the DAO corresponding to this class
     * @throws java.sql.SQLException Thrown if the DAO could not be created
     */
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        }
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    /** Whether or not post construction has occurred */
    private boolean _hasPostConstructed = false;

    /** The read-write lock for this object */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /** The read lock for this object */
    protected final Lock _readLock = _lock.readLock();

    /**
     * The ORM constructor leaves these false, so the first getter call reloads the id-only foreign
     * object. The convenience constructor sets them true because the objects it receives are used
     * as they are.
     */
    private AtomicBoolean _hasLoadedLayout;
    private AtomicBoolean _hasLoadedCardTemplate;

    /**
     * True for rows rebuilt by ORM Lite, false for new joins until persist writes them.
     */
    private AtomicBoolean _persisted;
    protected final AtomicBoolean _unpersisted;

    /**
     * Kept in a field so that postConstruct adds this same handler instance to the template's
     * changed signal.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler;

    /** The parent {@link Layout} object */
    @DatabaseField(columnName = "layoutId", indexName = "queryIndex", uniqueCombo = true, foreign = true)
    private Layout _layout;

    /** The {@link CardTemplate} that is a part of this {@link Layout} */
    @DatabaseField(columnName = "cardTemplateId", indexName = "queryIndex", uniqueCombo = true, foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * Default constructor - DO NOT USE - used by ORM Lite to enable object relational mapping
     */
    LayoutCardTemplate() {
        _lock.writeLock();
        _hasLoadedLayout = new AtomicBoolean();
        _hasLoadedCardTemplate = new AtomicBoolean();
        _persisted = new AtomicBoolean();
        _unpersisted = new AtomicBoolean();
        _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
            @Override
            public void onDispatch(List<PropertyChange<CardTemplate>> value) {
                // Only width or height changes invalidate the layout; other property changes are
                // ignored.
                for (PropertyChange<CardTemplate> cardTemplatePropertyChange : value) {
                    // We have changed size, which means our layout is invalid
                    if (cardTemplatePropertyChange.getPropertyName().equals("width") ||
                            cardTemplatePropertyChange.getPropertyName().equals("height")) {
                        getLayout().invalidate();
                    }
                }
            }
        };
        // Rows rebuilt by ORM Lite already exist in the database, so they start marked as
        // persisted.
        _persisted.set(true);
    }

    /**
     * Convenience constructor
     * @param layout The parent layout
     * @param cardTemplate The card template that is a part of this layout
     */
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _lock.writeLock();
        _hasLoadedLayout = new AtomicBoolean();
        _hasLoadedCardTemplate = new AtomicBoolean();
        _persisted = new AtomicBoolean();
        _unpersisted = new AtomicBoolean();
        _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
            @Override
            public void onDispatch(List<PropertyChange<CardTemplate>> value) {
                for (PropertyChange<CardTemplate> cardTemplatePropertyChange : value) {
                    // We have changed size, which means our layout is invalid
                    if (cardTemplatePropertyChange.getPropertyName().equals("width") ||
                            cardTemplatePropertyChange.getPropertyName().equals("height")) {
                        getLayout().invalidate();
                    }
                }
            }
        };
        _layout = layout;
        _cardTemplate = cardTemplate;
        // The objects passed in are used directly and are never reloaded from the database.
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    /**
     * Get the Layout that this join is part of
     * @return The layout that this join is part of
     */
    public Layout getLayout()  {
        // Loads at most once, even if the query fails. A failed or empty query leaves the id-only
        // object or null in place.
        if (!_hasLoadedLayout.get()) {
            // Layout database access is serialized on Layout's lock, not on this class's lock.
            synchronized (Layout.DATABASE_LOCK) {
                if (!_hasLoadedLayout.get() && _layout != null) {
                    try {
                        // Load the layout from database
                        _layout =
                                Layout.getDao().queryForId(_layout.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                    }
                }
                _hasLoadedLayout.set(true);
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the cardTemplate that this join is part of
     * @return The card template that is a part of this layout
     */
    public CardTemplate getCardTemplate() {
        if (!_hasLoadedCardTemplate.get()) {
            // Card template database access is serialized on CardTemplate's lock.
            synchronized (CardTemplate.DATABASE_LOCK) {
                if (!_hasLoadedCardTemplate.get() && _cardTemplate != null) {
                    try {
                        // Load the card template from the database
                        _cardTemplate =
                                CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    } catch(SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
                _hasLoadedCardTemplate.set(true);
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Calls getCardTemplate, which may query the database on first use. If it returns null, the
     * handler registration throws NullPointerException.
     */
    @Override
    public void postConstruct() {
        // We have been post constructed
        _hasPostConstructed = true;

        // Invalidate the layout when the card template changes size
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    @Override
    public void persist() throws SQLException {

        _readLock.lock();

        try {
            // Not yet persisted and not unpersisted
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                // Writes for this table are serialized on this class's lock.
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
