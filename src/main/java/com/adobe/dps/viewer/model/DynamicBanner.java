package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.vo.DynamicBannerDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.persistence.ModelObjectCache;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {
	static Dao<DynamicBanner, String> _dao;

    @Inject
    static PersistenceManager _persistenceManager;
    
    public static final Object DATABASE_LOCK = new Object();
    
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Lazily creates the DAO on first call, with no locking. The static injection must already
     * have set _persistenceManager, or this throws.
     */
    public static Dao<DynamicBanner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
        }
        return _dao;
    }
        
    DynamicBanner() { }
    
    public DynamicBanner(final DynamicBannerDescriptor descriptor) {
    	
    	super(descriptor);
        
        // Banners are always created as FREE, whatever the descriptor says.
        _accessState = AccessState.FREE;
        
		final Map<String, LinkDescriptor> linksMap = descriptor.links;
		
		// Set the manifest href if we have enough information to
		// synthesise it. Otherwise, it will remain as null and we can
		// just try again later.
		if((linksMap != null) && (linksMap.containsKey("folio"))) {
			
			final LinkDescriptor linkDescriptor = linksMap.get("folio");
			
			// The href is only taken from a "folio" link. Without one, _manifestHref stays null.
			_manifestHref = linkDescriptor.href;
			
		}
    	
    }
    
    @Override
    public void postConstruct() {
    	super.postConstruct();
    	// Registers this instance in the cache under its id. A SQLException is only logged, so the
    	// object stays usable but is not cached.
    	try {
			((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(DynamicBanner.class, getId(), this);
        } catch (final SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream is)
    		throws EntityDeliveryServiceParserException {
        return _entityParser.parseDynamicBanner(is);
    }
    
	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(final ModificationKey modKey,
			final Object source,
			final EntityDescriptor _descriptor,
	        boolean suppressSignal) {
		
		if(!(_descriptor instanceof DynamicBannerDescriptor)) {
			throw new IllegalArgumentException(
					"You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		}
		
		final DynamicBannerDescriptor descriptor
				= (DynamicBannerDescriptor)_descriptor;

		// The write lock is held across the superclass update. That update is passed
		// suppressSignal=true so its changes are merged into this list and sent as a single
		// dispatch below.
		_writeLock.lock();
		final List<PropertyChange<DynamicBanner>> changeList;
		try {
			changeList = super.updateWith(modKey, source, _descriptor, true);
		} catch(final RuntimeException e) {
			_writeLock.unlock();
			throw e;
		}

		try {
			
			// Snapshot taken before the href changes so getCalculatedChanges can diff old against
			// new.
			final Queue<Object> oldCalculatedPropertyValues
					= getCalculatedPropertyValues();
			
			if(descriptor.links != null) {
				
				final Map<String, LinkDescriptor> linksMap = descriptor.links;
				
				if(linksMap.containsKey("folio")) {
					
					final LinkDescriptor linkDescriptor = linksMap.get("folio");
					
					final String newHref = linkDescriptor.href;
					
					// A later descriptor without a "folio" link never clears an existing href;
					// only a different one replaces it.
					if(!newHref.equals(_manifestHref)) {

						// If the manifest href URI has changed, then note that
						// in the change list. Also note that not having a manifest
						// href is the default.
						
						changeList.add(new PropertyChange<DynamicBanner>(
								this, "manifestHref", _manifestHref, newHref, source));
						
						_manifestHref = newHref;
						
					}
					
				}
				
			}

			changeList.addAll(getCalculatedChanges(oldCalculatedPropertyValues, source));
			
			// Set the persisted property to false if we have actually made some kind
			// of change.
			
			if(!changeList.isEmpty()) {
				// Any change marks the banner as needing to be saved again.
				_persisted.set(false);
			}
			
		} finally {
		
			_writeLock.unlock();
			
			// Dispatch happens after the write lock is released, so listeners run without holding
			// it. Nothing is sent when there are no changes or when suppressSignal is set.
			if(!(changeList.isEmpty() || suppressSignal)) {
				
				_changedSignal.dispatch(changeList);
				
			}
			
		}
		
		return changeList;
	
	}

	@Override
	public String toString() {
		return "[DynamicBanner " + getId() + " -- " + hashCode() + "]";
	}
	
	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		
		synchronized(_haveLoadedSharedResources) {
			
			// getAndSet under the monitor means the query runs at most once per success. If it
			// fails, the flag is cleared so loading is retried on the next call.
			if(!_haveLoadedSharedResources.getAndSet(true)) {
				
				// We haven't yet loaded the shared resources, so we'll do that
				// now that we have the lock to avoid having to obtain multiple
				// locks.
				
				try {
					// Locks are nested in this order: the flag monitor first, then the
					// shared-resource database lock.
					synchronized(DynamicBannerSharedResource.DATABASE_LOCK) {
						
						_sharedResources.addAll(DynamicBannerSharedResource
								.getDao().queryBuilder().where().
									eq("dynamicContent", this).query());

					}
				} catch(final SQLException ex) {
					_haveLoadedSharedResources.set(false);
					DpsLog.e(DpsLogCategory.DATABASE, ex,
							"Failed to load DynamicBannerSharedResource from Database");
				}

			}

		}

		_readLock.lock();
		try {

			// Returns the live list, not a copy. The read lock covers only the return.
			return _sharedResources;

		} finally {
			_readLock.unlock();
		}
		
	}
	
	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public String getType() {
		return "DynamicBanner";
	}

}
