/*
 * Stores the dynamic-banner variant of a shared-resource join in its own ORMLite table. The
 * constructor passes the banner, resource and shared-resource reference to
 * DynamicContentSharedResource. Flags and locks come from that superclass, while the DAO and
 * DATABASE_LOCK here belong to this table alone.
 */
package com.adobe.dps.viewer.model.joins;

import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

	/*
	 * Static Properties
	 */
	static Dao<DynamicBannerSharedResource, Integer> _dao;
	@Inject static PersistenceManager _persistenceManager;
	public final static Object DATABASE_LOCK = new Object();
	
	/*
	 * Public Methods (Static)
	 */
	public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
		// Created on first use from the injected PersistenceManager and then reused. This is not
		// synchronized.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
		}
		return _dao;
	}
	
	/*
	 * Constructors
	 */
	DynamicBannerSharedResource() {}
	/**
	 * All arguments are passed on unchanged; this class adds no state of its own.
	 */
	public DynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResource) {
		super(dynamicBanner, resource, sharedResource);
	}
	
	/*
	 * Persistent Methods
	 */
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// Writes only when the row is not marked persisted and has not been unpersisted. The
			// flag is set before the write.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized(DATABASE_LOCK) {
					getDao().createOrUpdate(this);
				}
			}
		} finally {
			_readLock.unlock();
		}
	}
}
