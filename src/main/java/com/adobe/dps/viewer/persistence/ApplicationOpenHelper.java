/*
 * Opens the app's SQLite database through OrmLite, using the ormlite_config raw resource as its
 * config file. It creates no tables itself, hands every version upgrade to the injected
 * UpgradeHelper, and refuses to be constructed more than once.
 */
package com.adobe.dps.viewer.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dps.viewer.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>Provides a simple, app-specific implementation of {@link OrmLiteSqliteOpenHelper}.</p>
 * <b>Note:</b> Only use with Dagger dependency injection.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * database constants
	 */
	private static final String DATABASE_NAME = "com.adobe.dps.viewer.db";
	private static final int DATABASE_VERSION = 33;
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context) {
		super(
			context,
			DATABASE_NAME,
			null,
			DATABASE_VERSION,
			R.raw.ormlite_config);
		
		// A second construction takes the count from 1 to 2, so it is put back to 1 before
		// throwing; the count therefore stays at 1 while the first helper lives.
		if(_instanceCount.incrementAndGet() != 1) {
			_instanceCount.decrementAndGet();
			throw new IllegalStateException(
				"Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) { /* do not create anything */ }

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVer, int newVer) {
		// _upgradeHelper is set only after construction, so it must be injected before the
		// database is first opened. A stored version of 32 arrives here as oldVer 32 and newVer
		// 33.
		_upgradeHelper.upgradeDatabase(db, oldVer, newVer);
	}
}
