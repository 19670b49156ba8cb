/*
 * Models a layout entity that holds grid and background settings and the card templates joined to
 * it, stored as a table row through ORMLite. A Layout is built either from a LayoutDescriptor,
 * which supplies its templates directly, or through the no-argument constructor that the injection
 * adapter uses, in which case getCardTemplates queries the templates on first use. postConstruct
 * must run after creation: it creates the invalidate signal, puts the instance in the model object
 * cache and, for an unpersisted layout, writes the template joins in the background. updateWith
 * applies changes under the write lock and dispatches them after unlocking; getters read under the
 * read lock.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.LayoutCardTemplate;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.operation.refresh.LayoutRefreshOperation;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

    public static final Object DATABASE_LOCK = new Object();
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and then shared by every Layout instance.
     */
    static Dao<Layout, String> _dao;

    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;

    private SignalFactory.SignalImpl<Void> _invalidateSignal;
    
    @Inject SignalFactory _signalFactory;

    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Descriptors taken from the constructor's descriptor, which postConstruct turns into join
     * objects; stays null for a layout built by the no-argument constructor.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * False means getCardTemplates must query the database before returning the list.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    @DatabaseField(columnName="layoutType") private String _layoutType;
    @DatabaseField(columnName="cellsPerRow") private int _cellsPerRow;
    @DatabaseField(columnName="lateralMargin") private String _lateralMargin;
    @DatabaseField(columnName="topMargin") private String _topMargin;
    @DatabaseField(columnName="gutter") private String _gutter;
    @DatabaseField(columnName="cellAspectRatio") private float _cellAspectRatio;
    @DatabaseField(columnName="backgroundColor") private int _backgroundColor;
    @DatabaseField(columnName="useBackgroundImage") private boolean _useBackgroundImage;

    public static Dao<Layout, String> getDao() throws SQLException
    {
        if(_dao == null)
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        
        return _dao;
    }

    public Layout() { }

    public Layout(LayoutDescriptor descriptor) 
    {
        // The usual for an Entity...
        super(descriptor);
        
        // Layout Descriptor Attributes
        _layoutType = descriptor.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(descriptor.cellsPerLine);
        _lateralMargin = descriptor.lateralMargin;
        _topMargin = descriptor.topMargin;
        _gutter = descriptor.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(descriptor.cellAspectRatio);
        // A missing background color becomes 0.
        _backgroundColor = descriptor.backgroundColor == null ? 0 : descriptor.backgroundColor;
        _useBackgroundImage = PrimitiveUtils.safeAssign(descriptor.useBackgroundImage);

        // Templates
        List<CardTemplateDescriptor> templateList = descriptor.cardTemplates;
        // Templates embedded in the descriptor take priority; otherwise they are read from the
        // otherData of the cardTemplates link. With neither, the list stays null and postConstruct
        // creates no joins.
        if (templateList != null)
            _cardTemplateDescriptors = templateList;
        else if (descriptor.links.get("cardTemplates") != null)
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) descriptor.links.get("cardTemplates").otherData.get("cardTemplates");
        
        // Marked as loaded so getCardTemplates does not replace the descriptor-built templates
        // with a database query.
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The signal exists only from this point, so getInvalidateSignal and invalidate need
        // postConstruct to have run.
        _invalidateSignal = _signalFactory.createSignal();

        try
        {
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            // A failure here is only logged, and the rest of postConstruct still runs.
            cache.silentPut(Layout.class, getId(), this);
        }
        catch (SQLException sqle)
        {
            DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to add a Layout to the ModelObjectCache");
        }

        // Only a layout that is not yet persisted and has template descriptors creates joins. They
        // are added to _templates right away, so getCardTemplates sees them at once, while the
        // database writes go to the executor.
        if(!_persisted.get() && _cardTemplateDescriptors != null) {
            for(CardTemplateDescriptor descriptor : _cardTemplateDescriptors) {
                CardTemplate template =  _entityFactory.getOrCreateCardTemplate(descriptor);
                LayoutCardTemplate cardJoin = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(cardJoin);
            }

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The list is copied under the read lock so the writes run without holding it,
                    // and an updateWith that clears _templates meanwhile does not disturb this
                    // loop.
                    final List<LayoutCardTemplate> snapshot;
                    _readLock.lock();
                    try {
                        snapshot = new ArrayList<LayoutCardTemplate>(_templates);
                    }
                    finally {
                        _readLock.unlock();
                    }
                    for (LayoutCardTemplate t : snapshot) {
                        try {
                            // A failure on one template is logged, and the loop goes on to the
                            // next.
                            t.persist();
                            t.getCardTemplate().persist();
                        }
                        catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(jsonStream);
    }
    
    
    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object source, EntityDescriptor newDescriptor, boolean ignoreEvents)
    {
        // Any other descriptor type is rejected before the lock is taken.
        if (!(newDescriptor instanceof LayoutDescriptor))
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        final LayoutDescriptor layoutDescriptor = (LayoutDescriptor) newDescriptor;

        _writeLock.lock();

        List<PropertyChange<Layout>> changeList;
        try
        {
            // The base update runs with ignoreEvents set to true, so it does not dispatch; its
            // changes are merged with Layout's own and dispatched once below.
            changeList = super.updateWith(key, source, newDescriptor, true);
        }
        catch (final RuntimeException e)
        {
            // The second try block has not started yet, so the lock has to be released here before
            // rethrowing.
            _writeLock.unlock();
            throw e;
        }
        try
        {
            // Layout Prime Directives
            if ((layoutDescriptor.layoutType != null) && !layoutDescriptor.layoutType.equals(_layoutType)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, source));
                _layoutType = layoutDescriptor.layoutType;
            }

            if ((layoutDescriptor.cellsPerLine != null) && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, source));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }

            if ((layoutDescriptor.lateralMargin != null) && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, source));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }

            if ((layoutDescriptor.topMargin != null) && !layoutDescriptor.topMargin.equals(_topMargin)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, source));
                _topMargin = layoutDescriptor.topMargin;
            }

            if ((layoutDescriptor.gutter != null) && !layoutDescriptor.gutter.equals(_gutter))
            {
                changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, source));
                _gutter = layoutDescriptor.gutter;
            }

            if ((layoutDescriptor.cellAspectRatio != null) && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, source));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }
            
            if ((layoutDescriptor.backgroundColor != null) && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, source));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }

            if ((layoutDescriptor.useBackgroundImage != null) && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) 
            {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, source));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // Templates
            if (newDescriptor.links.get("cardTemplates") != null)
            {
                List<CardTemplateDescriptor> cardTemplateList = (List<CardTemplateDescriptor>) newDescriptor.links.get("cardTemplates").otherData.get("cardTemplates");
                _templates.clear();
                
                for (CardTemplateDescriptor cardDescriptor : cardTemplateList)
                {
                    try
                    {
                        CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardDescriptor);
                        LayoutCardTemplate layoutCard = _entityFactory.getOrCreateLayoutCardTemplate(this, cardTemplate);
                        cardTemplate.persist();
                        layoutCard.persist();
                        _templates.add(layoutCard);
                       
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }

                }
            }
            
            // Any field change marks the layout as needing to be persisted again.
            if (!changeList.isEmpty())
                _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
            // Dispatch happens after unlocking, so listeners run without the write lock held. It
            // also runs when the field updates threw, carrying the entries gathered up to that
            // point.
            if (!changeList.isEmpty())
            {
                if (!ignoreEvents)
                    _changedSignal.dispatch(changeList);
            }
        }
        
        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh() 
    {
        // Holding _refreshLock makes the check and the start a single step for concurrent callers;
        // a LayoutRefreshOperation that is already the current state-changing operation is
        // returned instead of starting a new one.
        synchronized (_refreshLock) {
            Operation<?> underLay = getCurrentStateChangingOperation();

            if (underLay instanceof LayoutRefreshOperation) {
                // Found! Pick up where we left off.
                return (LayoutRefreshOperation) underLay;
            }

            LayoutRefreshOperation op = _operationFactory.createLayoutRefreshOperation(this);

            try {
                // A DoubleStartException is only logged, and the operation is returned either way.
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return op;
        }
    }


    // Layout specific Public Getters
    
    public int getBackgroundColor()
    {
        // This and the other getters below read under the read lock, so each one waits for any
        // updateWith in progress to finish.
        _readLock.lock();
        try
        {
            return _backgroundColor;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage()
    {
        _readLock.lock();
        try
        {
            return _useBackgroundImage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow() 
    {
        _readLock.lock();
        try
        {
            return _cellsPerRow;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getLateralMargin() 
    {
        _readLock.lock();
        try
        {
            return _lateralMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public String getTopMargin() 
    {
        _readLock.lock();
        try
        {
            return _topMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getGutter() 
    {
        _readLock.lock();
        try
        {
            return _gutter;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio() 
    {
        _readLock.lock();
        try
        {
            return _cellAspectRatio;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Loads this layout's join rows from the database when they are not yet loaded. It returns the
     * internal list itself, not a copy, so the caller sees later changes made by updateWith or by
     * a reload.
     */
    public List<LayoutCardTemplate> getCardTemplates()
    {
        // Load templates at first invocation
        synchronized (_hasLoadedTemplates)
        {
            // getAndSet inside the monitor means only the first caller queries, and later callers
            // wait until it finishes. A failed query clears the flag so the next call retries.
            if (!_hasLoadedTemplates.getAndSet(true))
            {
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _templates.clear();
                        // Replaces the list's contents with the rows whose layoutId column matches
                        // this layout.
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    }
                    catch (SQLException sqle)
                    {
                        _hasLoadedTemplates.set(false);
                        DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }
        }
        
        _readLock.lock();
        try
        {
            // The lock covers only reading the reference; the caller iterates the list outside it.
            return _templates;
        }
        finally
        {
            _readLock.unlock();    
        }
    }

    /**
     * Checks whether this layout supports the given template.
     */
    public boolean hasTemplate(CardTemplate template) {
        // Can trigger the database load in getCardTemplates; matching uses CardTemplate.equals,
        // and the scan stops at the first match.
        for (LayoutCardTemplate layoutTemplate : getCardTemplates()) {
            if (layoutTemplate.getCardTemplate().equals(template))
                return true;
        }

        return false;
    }

    /**
     * Fires whenever this Layout is invalidated
     */
    public Signal<Void> getInvalidateSignal()
    {
        return _invalidateSignal;
    }

    public void invalidate()
    {
        // Listeners receive null because the signal carries no data.
        _invalidateSignal.dispatch(null);
    }

    /**
     * Gives the base class the shared Layout DAO; getDatabaseLock likewise gives it DATABASE_LOCK.
     */
    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public String getType() {
        return "Layout";
    }
}
