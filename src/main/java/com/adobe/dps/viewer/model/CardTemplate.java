/*
 * A card template is a database row (ORMLite) that holds card layout settings: size, blueprint,
 * background color, per-side borders, margins and padding, the image and the metadata group. The
 * ORM creates instances through the no-argument constructor, and parsed data goes through the
 * descriptor constructor or through updateWith, which merges fields under the inherited write lock
 * and sends out one combined list of PropertyChanges. Every instance shares one static DAO, one
 * lock and one index counter. The DAO needs _persistenceManager, so the static injection must run
 * first. Distilled forms of a template are cached on the instance, keyed by card matrix and
 * viewable area.
 */
package com.adobe.dps.viewer.model;

import android.util.DisplayMetrics;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.browseview.utils.CardTemplateDistiller;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor.Border;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor.MetadataGroup;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor.TemplateImage;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.persistence.Persistent;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent
{
    /**
     * -1 means the counter has not yet been seeded. getNextIndex seeds it once from the table's
     * row count and then counts up in memory.
     */
    private static int _count = -1;

    /**
     * getDatabaseLock returns this lock, and getNextIndex holds it while counting rows.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * Created lazily by getDao and shared by all instances.
     */
    static Dao<CardTemplate, String> _dao;

    @Inject
    static PersistenceManager _persistenceManager;

    public enum CardBlueprint
    {
        IMAGE_ON_TOP,
        IMAGE_ON_LEFT,
        IMAGE_ON_RIGHT,
        FULL_IMAGE,
        METADATA_ONLY;

        /**
         * Unknown strings are logged and give null, so callers must allow for a null blueprint. A
         * null raw throws NullPointerException at raw.equals.
         */
        public static CardBlueprint parse(String raw)
        {
            if (raw.equals("no-image"))
            {
                return METADATA_ONLY;
            }
            else if (raw.equals("full-image"))
            {
                return FULL_IMAGE;
            }
            else if (raw.equals("image-top"))
            {
                return IMAGE_ON_TOP;
            }
            else if (raw.equals("image-left"))
            {
                return IMAGE_ON_LEFT;
            }
            else if (raw.equals("image-right"))
            {
                return IMAGE_ON_RIGHT;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + raw);
                return null;
            }
        }
    }

    public enum GroupAlignment
    {
        TOP,
        CENTER,
        BOTTOM;

        /**
         * The raw value for CENTER is "middle", not "center". Unknown values are logged and return
         * null.
         */
        public static GroupAlignment parse(String raw)
        {
            if (raw.equals("top"))
            {
                return TOP;
            }
            else if (raw.equals("middle"))
            {
                return CENTER;
            }
            else if (raw.equals("bottom"))
            {
                return BOTTOM;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + raw);
                return null;
            }
        }
    }

    public enum TextAlignment
    {
        LEFT,
        CENTER,
        RIGHT;

        /**
         * Same contract as the other parsers: unknown values are logged and give null, and null
         * input throws.
         */
        public static TextAlignment parse(String raw)
        {
            if (raw.equals("left"))
            {
                return LEFT;
            }
            else if (raw.equals("center"))
            {
                return CENTER;
            }
            else if (raw.equals("right"))
            {
                return RIGHT;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + raw);
                return null;
            }
        }
    }

    /**
     * <p>
     * Direction to use for {@link CardTemplate#getBorder(Layout)} and
     * {@link CardTemplate#getMargin(Layout)}.
     * </p>
     */
    public enum Layout
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * The column is unique, so each new template takes its index from getNextIndex instead of
     * choosing one.
     */
    @DatabaseField(columnName = "index", unique = true)
    private int _index;

    @DatabaseField(columnName = "width")
    private int _width;

    @DatabaseField(columnName = "height")
    private int _height;

    @DatabaseField(columnName = "cardBlueprint")
    private CardBlueprint _blueprint;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    /**
     * Each map is written as a single serialized value in one column, not as rows of its own.
     */
    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, Border> _borders;

    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;

    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;

    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private TemplateImage _image;

    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private MetadataGroup _metadataGroup;

    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

    /**
     * Maps a {@link CardMatrix} hash code, concatenated with the viewable area
     * {@link Dimension}, to the {@link DistilledCardTemplate} built for them.
     */
    private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

    /**
     * The ORM uses this constructor when it loads a row, so the instance is marked persisted
     * because its state came from the table.
     */
    public CardTemplate()
    {
        super();
        _persisted.set(true);
    }

    /**
     * Builds a new template from a parsed descriptor. If counting rows fails, the error is logged
     * and _index stays 0. Numbers pass through PrimitiveUtils.safeAssign. The maps, image and
     * metadata group keep the descriptor's references.
     */
    public CardTemplate(final CardTemplateDescriptor desc)
    {
        super(desc);

        try
        {
            _index = getNextIndex();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
        }

        _width = PrimitiveUtils.safeAssign(desc.width);
        _height = PrimitiveUtils.safeAssign(desc.height);
        _blueprint = desc.blueprint;
        _backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;
        _hasLoadedPublication.set(true);
    }

    /**
     * After the base setup, puts this instance into the DAO's object cache under its id with
     * silentPut. This depends on the cache being a ModelObjectCache; otherwise the cast throws. A
     * SQLException is only logged.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(),
                    this);
        }
        catch (SQLException e1)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e1,
                    "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    /**
     * Uses the injected parser, so _entityParser must be set before this is called.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json)
            throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseCardTemplate(json);
    }

    /**
     * Merges a descriptor into this template and returns every change, base-class changes
     * included. The base update always gets overwrite true, and this method sends the combined
     * list itself only when the caller's overwrite is false. Any descriptor other than a
     * CardTemplateDescriptor is rejected before the lock is taken.
     */
    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object sender,
            EntityDescriptor descriptor, boolean overwrite)
    {
        if (!(descriptor instanceof CardTemplateDescriptor))
        {
            throw new IllegalArgumentException(
                    "You must provide a CardTemplateDescriptor to update a CardTemplate");
        }

        final CardTemplateDescriptor desc = (CardTemplateDescriptor) descriptor;

        // The lock is taken before the base update so that base and subclass fields change in one
        // hold. The finally below is not entered yet, so the catch must unlock before it rethrows.
        _writeLock.lock();
        // go up the inheritance tree
        List<PropertyChange<CardTemplate>> changes;
        try
        {
            changes = super.updateWith(key, sender, descriptor, true);
        }
        catch (final RuntimeException e)
        {
            _writeLock.unlock();
            throw e;
        }

        try
        {
            // Numeric and blueprint fields count as changed only when the descriptor value is
            // non-null and differs. For example, width 320 against a stored 300 records 300→320,
            // while 300 against 300 records nothing.
            if (desc.width != null && !desc.width.equals(_width))
            {
                changes.add(new PropertyChange<CardTemplate>(this, "width", _width, desc.width,
                        sender));
                _width = desc.width;
            }
            if (desc.height != null && !desc.height.equals(_height))
            {
                changes.add(new PropertyChange<CardTemplate>(this, "height", _height, desc.height,
                        sender));
                _height = desc.height;
            }
            if (desc.blueprint != null && !desc.blueprint.equals(_blueprint))
            {
                changes.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint,
                        desc.blueprint, sender));
                _blueprint = desc.blueprint;
            }
            if (desc.backgroundColor != null && !desc.backgroundColor.equals(_backgroundColor))
            {
                changes.add(new PropertyChange<CardTemplate>(this, "backgroundColor",
                        _backgroundColor, desc.backgroundColor, sender));
                _backgroundColor = desc.backgroundColor;
            }
            // Borders, margins, padding, image and metadata group are replaced and reported
            // whenever the descriptor supplies them, even if they equal the current value.
            if (desc.borders != null)
            {
                changes.add(new PropertyChange<CardTemplate>(this, "borders", _borders,
                        desc.borders, sender));
                _borders = desc.borders;
            }
            if (desc.margins != null)
            {
                changes.add(new PropertyChange<CardTemplate>(this, "margins", _margins,
                        desc.margins, sender));
                _margins = desc.margins;
            }
            if (desc.padding != null)
            {
                changes.add(new PropertyChange<CardTemplate>(this, "padding", _padding,
                        desc.padding, sender));
                _padding = desc.padding;
            }
            if (desc.image != null)
            {
                changes.add(new PropertyChange<CardTemplate>(this, "image", _image, desc.image,
                        sender));
                _image = desc.image;
            }
            if (desc.metadataGroup != null)
            {
                changes.add(new PropertyChange<CardTemplate>(this, "metadataGroup",
                        _metadataGroup, desc.metadataGroup, sender));
                _metadataGroup = desc.metadataGroup;
            }
            // Any change marks the instance as unsaved.
            if (!changes.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            // The lock is released before dispatch, so listeners run without holding the write
            // lock.
            _writeLock.unlock();
            // dispatch if something changed and we're not suppressing the
            // signal.
            if (!changes.isEmpty() && !overwrite)
            {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    public int getIndex()
    {
        return _index;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    /**
     * A direction that is not in the map gives null. If the map was never set, for example because
     * a descriptor had null margins, the call throws NullPointerException. getPadding and
     * getBorder behave the same way.
     */
    public String getMargin(Layout orientation)
    {
        return _margins.get(orientation);
    }

    public String getPadding(Layout orientation)
    {
        return _padding.get(orientation);
    }

    public CardBlueprint getBlueprint()
    {
        return _blueprint;
    }

    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    public Border getBorder(CardTemplate.Layout key)
    {
        return _borders.get(key);
    }

    public TemplateImage getImage()
    {
        return _image;
    }

    public MetadataGroup getMetadataGroup()
    {
        return _metadataGroup;
    }

    /**
     * Builds the shared DAO on first use from the injected PersistenceManager and returns the same
     * one after that.
     */
    public static Dao<CardTemplate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    /**
     * Gives out sequential unique indexes. If the table holds 5 rows, the first call returns 5 and
     * the next returns 6. The method is synchronized on the class, so callers running at the same
     * time get different values. If countOf throws, _count stays -1 and the next call tries again.
     */
    public static synchronized int getNextIndex() throws SQLException
    {
        if (_count == -1)
        {
            synchronized (DATABASE_LOCK)
            {
                _count = (int) getDao().countOf();
            }
        }
        return _count++;
    }

    /**
     * The base class reaches the shared DAO and lock through these overrides.
     */
    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    /**
     * Matches the table name that getDao passes to createDao.
     */
    @Override
    public String getType()
    {
        return "CardTemplate";
    }

    /**
     * <p>
     * Check if there exists a {@link DistilledCardTemplate} whose
     * {@link CardMatrix} and {@linkplain Dimension viewable area dimension}
     * match the arguments.
     * </p>
     */
    public boolean hasDistilled(final CardMatrix matrix, final Dimension viewableAreaSize)
    {
        // The key is matrix.hashCode(), then "_", then the Dimension's string form. Two matrices
        // with the same hash code and the same area therefore share one entry.
        return _distilledCache.containsKey(matrix.hashCode() + "_" + viewableAreaSize);
    }

    /**
     * <p>
     * Fetch a {@link DistilledCardTemplate} whose card matrix and
     * {@linkplain Dimension viewable area dimension} match the arguments.
     * </p>
     */
    public DistilledCardTemplate getDistilled(final CardMatrix matrix,
            final Dimension viewableAreaSize)
    {
        return _distilledCache.get(matrix.hashCode() + "_" + viewableAreaSize);
    }

    /**
     * <p>
     * Fill the given {@link DistilledCardTemplate} out of this CardTemplate
     * and store it for the given card matrix and viewable area dimension. If
     * this is a shell template, only an error is logged.
     * </p>
     * 
     * @see CardTemplateDistiller
     */
    public void distill(DistilledCardTemplate distilled, final int pageSpanWidth,
            final int pageSpanHeight, final int cardWidth, final int cardHeight,
            int viewOffset, final DisplayMetrics displayMetrics, final CardMatrix matrix,
            final Dimension viewableAreaSize)
    {
        // Shell templates are never distilled or cached, and the caller's distilled object is
        // returned untouched.
        if (isShell())
        {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                    getName() + " [" + getId() + "] Attempting to distill shell template!");
            return;
        }
        // The distiller fills distilled in place. It is then stored under the same key that
        // hasDistilled and getDistilled use, replacing any earlier entry.
        CardTemplateDistiller.distill(distilled, this, pageSpanWidth, pageSpanHeight, cardWidth,
                cardHeight, viewOffset, displayMetrics);
        _distilledCache.put(matrix.hashCode() + "_" + viewableAreaSize, distilled);
    }
}
