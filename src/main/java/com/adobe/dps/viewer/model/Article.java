/*
 * Article is a database-backed content entity. It is built from a parsed descriptor or loaded as
 * an ORMLite row, and updateWith merges later descriptors into it, collecting each changed
 * property as a PropertyChange. Field reads and writes go through the _readLock/_writeLock pair
 * inherited from DynamicContent, and change signals are dispatched after the write lock is
 * released. postConstruct registers the instance in the DAO's object cache and restores the
 * viewed-pages BitSet from the Base64 _collectionData column. persist writes that BitSet back into
 * the column before the superclass stores the row. The parser is injected per instance, while the
 * PersistenceManager is injected statically and must be in place before the first getDao call.
 */
package com.adobe.dps.viewer.model;

import android.util.Base64;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.joins.ArticleSharedResource;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.download.RefreshProductIdsOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.adobe.dps.viewer.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Article extends DynamicContent<Article> {
    /**
     * Created lazily by getDao and then shared by every Article.
     */
    static Dao<Article, String> _dao;
    /**
     * Returned by getDatabaseLock, so all Article instances share one monitor for work on this
     * table.
     */
    public  final static Object DATABASE_LOCK = new Object();
    /**
     * Lazily builds the DAO for the "Article" table through the statically injected
     * _persistenceManager. A null _persistenceManager at the first call would throw here.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class, "Article");
        }
        return _dao;
    }

    /**
     * Filled by members injection; jsonToDescriptor uses it to turn JSON into an
     * ArticleDescriptor.
     */
    @Inject
    EntityDeliveryServiceParser   _entityParser;
    /**
     * Static, so it is set once through static injection rather than per instance; getDao relies
     * on it.
     */
    @Inject
    static PersistenceManager     _persistenceManager;

    @DatabaseField(columnName = "hideFromBrowsePage")
    private boolean              _hideFromBrowsePage   = false;
    /**
     * Starts at -1 until a descriptor supplies a page count.
     */
    @DatabaseField(columnName = "pages")
    private int                  _pages                = -1;
    @DatabaseField(columnName = "smoothScrolling")
    private boolean              _isSmoothscrolling    = false;
    /**
     * DataType.SERIALIZABLE makes ORMLite store these objects as Java-serialized bytes in the
     * column.
     */
    @DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
    private Dimension            _dimensions           = null;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version              _formatVersion        = null;

    /**
     * Holds the Base64 text of the serialized _pagesViewed BitSet, written by persist and decoded
     * by postConstruct. The empty default makes postConstruct start a fresh BitSet.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    private String _collectionData = "";
    @DatabaseField(columnName = "productIdsHref")
    protected String _productIdsHref = null;
    /**
     * Defaults to true, matching the fallback the constructor passes when the descriptor gives no
     * value.
     */
    @DatabaseField(columnName = "isFitToScreen")
    protected boolean _isFitToScreen = true;
    
    protected boolean _isLegacyFolioFormat = false;
    /**
     * Final and mutated in place, so list references already handed out by getTiles see later
     * updates.
     */
    private final List<Tile> _tiles = new ArrayList<Tile>();
    private LayoutType _layoutPolicy = null;
    /**
     * Stays null until postConstruct assigns it.
     */
    private BitSet _pagesViewed = null;
    /**
     * Set only by the descriptor constructor, and only when the descriptor carries a non-null
     * value.
     */
    private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);
    /**
     * Private monitor that serializes refreshProductIds, so two concurrent callers cannot each
     * start an operation.
     */
    private final Object _refreshProductIdsLock = new Object();
    private boolean _isArticleAndOverlaysXmlParsed = false;

    @DatabaseField(columnName = "migrated")
    protected boolean _isMigrated;
    @DatabaseField(columnName = "articleText")
    protected String _articleText;

    /**
     * Package-private no-argument constructor, used by the injection adapter's get() and for
     * loading rows.
     */
    Article() {

    }

    /**
     * Copies the descriptor into fields. The PrimitiveUtils.safeAssign calls turn nullable boxed
     * descriptor values into primitives; the two-argument call for isFitToScreen passes true as
     * its fallback.
     */
    public Article(ArticleDescriptor descriptor) {
        super(descriptor);
        _pages = PrimitiveUtils.safeAssign(descriptor.pages);
        // Tiles are replaced only when the descriptor has them; otherwise the list stays empty.
        if (descriptor.tiles != null) {
            _tiles.clear();
            _tiles.addAll(descriptor.tiles);
        }
        _layoutPolicy = descriptor.layoutPolicy;
        _isSmoothscrolling = PrimitiveUtils.safeAssign(descriptor.isSmoothscrolling);
        _hideFromBrowsePage = PrimitiveUtils.safeAssign(descriptor.hideFromBrowsePage);
        _dimensions = descriptor.dimensions;
        _formatVersion = descriptor.formatVersion;
        _isLegacyFolioFormat = PrimitiveUtils.safeAssign(descriptor.isLegacyFolioFormat);
        _accessState = AccessState.parse(descriptor.accessState);
        _isMigrated = PrimitiveUtils.safeAssign(descriptor.isMigrated);
        _articleText = descriptor.articleText;
        _isArticleAndOverlaysXmlParsed = descriptor.isParsed;
        _isFitToScreen = PrimitiveUtils.safeAssign(descriptor.isFitToScreen, true);
        Boolean isServedFromPhoneGap = descriptor.isServedFromPhoneGap;
        if(isServedFromPhoneGap != null){
            _isServedFromPhoneGap.set(isServedFromPhoneGap);
        }
        
        // The "articleFolio" link sets the inherited _manifestHref and the "productIds" link sets
        // _productIdsHref. A missing map or key leaves the field unchanged.
        Map<String, LinkDescriptor> links = descriptor.links;
        if(links != null) {
            if (links.containsKey("articleFolio")) {
                _manifestHref = links.get("articleFolio").href;
            }
            if(links.containsKey("productIds")) {
                _productIdsHref = links.get("productIds").href;
            }
        }
    }

    @Override
    public void postConstruct() {
        // The superclass setup runs first, then the instance is added to the DAO cache under its
        // id. A SQLException is only logged, and the BitSet restore still runs.
        super.postConstruct();

        try {
            @SuppressWarnings("unchecked")
            ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
            cache.silentPut(Article.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }

        // Base64 flag 0 is Base64.DEFAULT, the same flag persist encodes with. If readObject fails
        // for any reason, the result is an empty BitSet. If the stream header itself is corrupt,
        // the warning is logged and _pagesViewed keeps its current value.
        if (_collectionData.length() > 0) {
            ObjectInputStream ois = null;
            try {
                byte[] data = Base64.decode(_collectionData, 0);
                ois = new ObjectInputStream(new ByteArrayInputStream(data));
                try {
                    _pagesViewed = (BitSet) ois.readObject();
                } catch (Exception e) {
                    _pagesViewed = new BitSet();
                }
            } catch (StreamCorruptedException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
                    }
                }
            }
        } else {
            _pagesViewed = new BitSet();
        }
    }

    /**
     * Delegates to the injected parser, which produces an ArticleDescriptor from the JSON stream.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonInputStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parseArticle(jsonInputStream);
    }

    /**
     * Each getter below reads its field under the shared read lock so it does not interleave with
     * updateWith.
     */
    public String getProductIdsHref() {
        _readLock.lock();
        try {
            return _productIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        _readLock.lock();
        try {
            return _isLegacyFolioFormat;
        } finally {
            _readLock.unlock();
        }
    }

    public String getArticleText() {
        _readLock.lock();
        try {
            return _articleText;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Any descriptor that is not an ArticleDescriptor is rejected before locking. The superclass
     * is called with bulk set to true, so it returns its changes without dispatching. This method
     * then appends the Article-specific changes and dispatches them all once, unless the caller's
     * own bulkRefresh is true.
     */
    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey modificationKey, Object source, EntityDescriptor descriptor, boolean bulkRefresh) {
        if(! (descriptor instanceof ArticleDescriptor) ) {
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        }
        
        ArticleDescriptor articleDescriptor = (ArticleDescriptor) descriptor;

        // changes is created empty before the try block, so the finally block can test it even if
        // the superclass call throws.
        _writeLock.lock();
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        try {
            changes = super.updateWith(modificationKey, source, descriptor, true);//pass true for bulkUpdate on super so it doesn't dispatch right away
            // Snapshots computed values such as isParsed before any field changes, so
            // getCalculatedChanges can compare old with new.
            Queue<Object> calculatedProperties = this.getCalculatedPropertyValues();
            AccessState parsedAccessState = AccessState.parse(articleDescriptor.accessState);
            // A null descriptor field means no update, and a change is recorded only when the
            // value differs. For example, pages 12 against a current -1 adds a change from -1 to
            // 12 and sets _pages to 12.
            if (articleDescriptor.accessState != null && _accessState != parsedAccessState) {
                 changes.add(new PropertyChange<Article>(this, "accessState", _accessState, parsedAccessState, source));
                 _accessState = parsedAccessState;
            }
            if (articleDescriptor.hideFromBrowsePage != null && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage) {
                changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, source));
                _hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
            }
            if (articleDescriptor.pages != null && _pages != articleDescriptor.pages) {
                changes.add(new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, source));
                _pages = articleDescriptor.pages;
            }
            
            // Whenever the descriptor carries tiles, a change is recorded without comparing
            // contents. The old list is copied first because _tiles is then cleared and refilled
            // in place.
            if (articleDescriptor.tiles != null) {
                changes.add(new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(_tiles), articleDescriptor.tiles, source));
                _tiles.clear();
                _tiles.addAll(articleDescriptor.tiles);
            }
            
            // A null current value counts as different, which avoids calling equals on null.
            if (articleDescriptor.layoutPolicy != null && (_layoutPolicy == null || !_layoutPolicy.equals(articleDescriptor.layoutPolicy))) {
                changes.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, source));
                _layoutPolicy = articleDescriptor.layoutPolicy;
            }
            if (articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling) {
                changes.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, source));
                _isSmoothscrolling = articleDescriptor.isSmoothscrolling;
            }
            if (articleDescriptor.dimensions != null && (_dimensions == null || !_dimensions.equals(articleDescriptor.dimensions))) {
                changes.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, source));
                _dimensions = articleDescriptor.dimensions;
            }
            if (articleDescriptor.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion))) {
                changes.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, source));
                _formatVersion = articleDescriptor.formatVersion;
            }

            if (articleDescriptor.isParsed != null && _isArticleAndOverlaysXmlParsed != articleDescriptor.isParsed) {
                changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, articleDescriptor.isParsed, source));
                _isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed;
            }
            
            // Href changes are detected with equals against the stored href, which may be null.
            Map<String, LinkDescriptor> links = articleDescriptor.links;
            if (links != null) {
                if (links.containsKey("articleFolio")) {
                    String articleFolioHref = links.get("articleFolio").href;
                    if (!articleFolioHref.equals(_manifestHref)) {
                        changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, articleFolioHref, source));
                        _manifestHref = articleFolioHref;
                    }
                }
                if(links.containsKey("productIds")) {
                    String productsHref = links.get("productIds").href;
                    if (!productsHref.equals(_productIdsHref)) {
                        changes.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, productsHref, source));
                        _productIdsHref = productsHref;
                    }
                }
            }
            if (articleDescriptor.isMigrated != null && _isMigrated != articleDescriptor.isMigrated) {
                changes.add(new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, source));
                _isMigrated = articleDescriptor.isMigrated;
            }
            if (articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen) {
                changes.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, source));
                _isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
            }
            
            // Computed-property changes are appended last, after every field above has taken its
            // new value.
            changes.addAll(this.getCalculatedChanges(calculatedProperties, source));
            
            // Marks the Article as needing persist whenever anything changed.
            if (! changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Dispatch happens after unlocking, so listeners that call the read-locked getters are
            // not blocked by this thread's write lock.
            if (! changes.isEmpty() && ! bulkRefresh) {
                _changedSignal.dispatch(changes);
            }
        }

        return changes;
    }

    /**
     * Queue order matters: the superclass values come first and isParsed is added last.
     * getCalculatedChanges lets the superclass remove its values before it removes this one.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> values = super.getCalculatedPropertyValues();
        values.add(isParsed());
        return values;
    }

    @Override
    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> values, Object source) {
        List<PropertyChange<Article>> changes = super.getCalculatedChanges(values, source);
        Object oldValue = values.remove();
        // The != comparison unboxes the queued Boolean against the current isParsed() result.
        if(((Boolean)oldValue) != isParsed()) {
            changes.add(new PropertyChange<Article>(this, "isParsed", oldValue, isParsed(), source));
        }
        return changes;
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the live list, not a copy; the lock covers only fetching the reference.
     */
    public List<Tile> getTiles() {
        _readLock.lock();
        try {
            return _tiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy() {
        _readLock.lock();
        try {
            return _layoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSmoothscrolling() {
        _readLock.lock();
        try {
            return _isSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }
    
    public boolean isFitToScreen() {
        _readLock.lock();
        try {
            return _isFitToScreen;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isMigrated() {
        _readLock.lock();
        try {
            return _isMigrated;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isServedFromPhoneGap() {
        _readLock.lock();
        try {
            return _isServedFromPhoneGap.get();
        } finally {
            _readLock.unlock();
        }
    }

    public Dimension getDimensions() {
        _readLock.lock();
        try {
            return _dimensions;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True when _isServedFromPhoneGap is set, or when a manifest is loaded and the parsed flag is
     * set. For example, a null _manifest with the flag true gives false.
     */
    @Override
    public boolean isParsed() {
        _readLock.lock();
        try{
            //Articles served from PhoneGap are always parsed.
            return (this.isServedFromPhoneGap() || (_manifest != null && _isArticleAndOverlaysXmlParsed));
        } finally{
            _readLock.unlock();
        }
    }

    /**
     * Requires a valid modification key. Any change is dispatched right away, outside the write
     * lock, because there is no bulk mode here.
     */
    public void setArticleAndOverlaysXmlParsed(ModificationKey modificationKey,
            Object source, boolean isParsed) {
        if(!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        _writeLock.lock();
        try {
            if (_isArticleAndOverlaysXmlParsed != isParsed) {
                changes.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, isParsed, source));
                _isArticleAndOverlaysXmlParsed = isParsed;
            }
        } finally {
            _writeLock.unlock();
        }
        if (! changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }
    
    /**
     * Delegates the preview decision to the inherited entitlement service.
     */
    public boolean canPreview(){
        return _entitlementService.canPreview(this);
    }

    @Override
    public void persist() throws SQLException {
        // Serializes _pagesViewed into _collectionData so the column holds current data when
        // super.persist writes the row. An IOException is logged, and the row is then stored with
        // the previous _collectionData.
        _readLock.lock();
        try {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);

                oos.writeObject(_pagesViewed);

                // Closing the ObjectOutputStream flushes its buffered bytes into bos; calling
                // toByteArray before this could miss data.
                oos.close();
                _collectionData = Base64.encodeToString(bos.toByteArray(), 0);

                bos.close();
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
            }

            super.persist();
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "[Article " + getId() + " -- " + hashCode() + "]";
    }
    
    /**
     * If the current state-changing operation is already a RefreshProductIdsOperation, that
     * operation is returned instead of starting a second one. Otherwise a new one is created and
     * started on _executor. A DoubleStartException is logged and the operation is still returned.
     */
    public RefreshProductIdsOperation refreshProductIds() {
        synchronized (_refreshProductIdsLock) {
            Operation<?> currentOperation = this.getCurrentStateChangingOperation();
            if (currentOperation instanceof RefreshProductIdsOperation) {
                return (RefreshProductIdsOperation) currentOperation;
            }
            
            RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
            
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            
            return operation;
        }
    }
    
    @Override
    public List<DynamicContentSharedResource> getSharedResources() {
        // getAndSet flips the flag before the query runs, so the load is attempted only once.
        // After a SQLException the list keeps whatever it already held, and later calls do not
        // retry.
        synchronized (_haveLoadedSharedResources) {
            if (! _haveLoadedSharedResources.getAndSet(true)) {
                try {
                    synchronized (ArticleSharedResource.DATABASE_LOCK) {
                        List<DynamicContentSharedResource> sharedResources = _sharedResources;
                        // Selects ArticleSharedResource rows whose dynamicContent column refers to
                        // this Article, while holding that table's shared lock.
                        Where<ArticleSharedResource, Integer> database = ArticleSharedResource.getDao().queryBuilder().where();
                        database.eq("dynamicContent", this);
                        sharedResources.addAll(database.query());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
                }
            }
        }
        
        _readLock.lock();
        try {
            // Returns the live shared-resource list rather than a copy.
            return _sharedResources;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public String getType() {
        return "Article";
    }
}
