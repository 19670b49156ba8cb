/*
 * Runs the viewer's one-time upgrade work: file cleanups and device re-registration when the app
 * version changes, and SQLite schema migrations when the database version changes. upgradeViewer
 * reads the last stored viewer version from the "UpgradePrefs" preferences and hands the cleanup
 * Runnables to the background executor, each guarded by its own done flag in those preferences. It
 * then re-registers the device for old enough versions and stores the running version.
 * upgradeDatabase is a chain of blocks keyed on the old schema number, and an old database passes
 * through every later block in order. tableExists and columnExists guard statements so that blocks
 * skip missing tables.
 */
package com.adobe.dps.viewer.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.AnalyticsAppEvents;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.persistence.upgrades.TypedIdsUpgrade;
import com.adobe.dps.viewer.persistence.upgrades.UnversionedReferenceUpgrade;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;
import com.adobe.dps.viewer.utils.StorageUtils;
import com.adobe.dps.viewer.utils.Version;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injected fields are read only when a method runs or a Runnable executes. Injection must
 * therefore finish before upgradeViewer or upgradeDatabase is called; otherwise the fields are
 * null.
 */
@Singleton
public class UpgradeHelper {
  /**
   * The fields are package-private so that UpgradeHelper$$InjectAdapter can assign them directly.
   */
  @Inject
  SharedPreferencesFactory _sharedPreferencesFactory;
  @Inject
  EntitlementService       _entitlementService;
  @Inject
  FileUtils                _fileUtils;
  @Inject
  BackgroundExecutor       _backgroundExecutor;
  @Inject
  StorageUtils             _storageUtils;
  @Inject
  SettingsService          _settingsService;
  @Inject
  AnalyticsAppEvents       _appEvents;

  /**
   * Deletes the whole contents of the external files directory and the cache directory, then
   * records the done flag. The flag is written only after both deletions, so a run that dies
   * partway leaves it false, and cleanUpForImageDownsamplingIfNeeded queues the work again on the
   * next launch.
   */
  Runnable                 _cleanUpForImageDownsampling = new Runnable() {
                                                          @Override
                                                          public void run() {
                                                            SharedPreferences upgradePrefs = _sharedPreferencesFactory
                                                                .getSharedPreferences(
                                                                    "UpgradePrefs", 0);
                                                            // Android returns null from getExternalFilesDir when
                                                            // shared storage is unavailable, so that directory
                                                            // is null-checked before deletion.
                                                            File externalFilesDir = MainApplication.getAppContext()
                                                                .getExternalFilesDir(
                                                                    null);
                                                            File cacheDir = MainApplication.getAppContext()
                                                                .getCacheDir();

                                                            if (externalFilesDir != null) {
                                                              _fileUtils
                                                                  .recursiveDelete(externalFilesDir,
                                                                      null);
                                                            }
                                                            if (cacheDir != null) {
                                                              _fileUtils
                                                                  .recursiveDelete(cacheDir, null);
                                                            }
                                                            // apply updates the in-memory preferences at once
                                                            // and writes them to disk asynchronously. A later
                                                            // check in the same process therefore already sees
                                                            // the flag.
                                                            SharedPreferences.Editor upgradeEditor = upgradePrefs
                                                                .edit();
                                                            upgradeEditor
                                                                .putBoolean(
                                                                    "cleanUpForImageDownsamplingDone",
                                                                    true);
                                                            upgradeEditor.apply();
                                                          }
                                                        };

  /**
   * Removes three hidden legacy directories under the external files directory, then marks the
   * cleanup as done. The flag is set whether or not any of the directories existed.
   */
  Runnable                 _cleanUpLegacyFolios         = new Runnable() {
                                                          @Override
                                                          public void run() {
                                                            SharedPreferences upgradePrefs = _sharedPreferencesFactory
                                                                .getSharedPreferences(
                                                                    "UpgradePrefs", 0);
                                                            File externalFilesDir = MainApplication.getAppContext()
                                                                .getExternalFilesDir(
                                                                    null);
                                                            String[] filesToDelete = { ".library",
                                                                ".previews", ".temp" };
                                                            File fileToDelete;
                                                            for (int i = 0; i < filesToDelete.length; i++) {
                                                              String s = filesToDelete[i];
                                                              fileToDelete = _fileUtils
                                                                  .createFile(externalFilesDir, s);
                                                              // Only an existing directory is deleted. A plain
                                                              // file with one of these names is left in place.
                                                              if (fileToDelete.exists()
                                                                  && fileToDelete.isDirectory()) {
                                                                _fileUtils
                                                                    .recursiveDelete(fileToDelete,
                                                                        null);

                                                              }
                                                            }
                                                            SharedPreferences.Editor upgradeEditor = upgradePrefs
                                                                .edit();
                                                            upgradeEditor.putBoolean(
                                                                "cleanUpLegacyFoliosDone", true);
                                                            upgradeEditor.apply();
                                                          }
                                                        };

  /**
   * Wipes the classic viewer's private folders, the external files and cache directories, every
   * external storage directory and the image loader caches. The done flag brackets the whole run:
   * it is written false first and true last, so a value still false means a run started and never
   * finished, and cleanUpClassicViewerFoliosIfNeeded reruns it.
   */
  Runnable                 _cleanUpClassicFolios        = new Runnable() {
                                                          @Override
                                                          public void run() {
                                                            SharedPreferences upgradePrefs = _sharedPreferencesFactory
                                                                .getSharedPreferences(
                                                                    "UpgradePrefs", 0);
                                                            // The same editor is used again at the end to write
                                                            // true. Each apply commits the values that editor
                                                            // holds at that moment.
                                                            SharedPreferences.Editor upgradeEditor = upgradePrefs
                                                                .edit();
                                                            upgradeEditor
                                                                .putBoolean(
                                                                    "cleanUpClassicFoliosDone",
                                                                    false);
                                                            upgradeEditor.apply();
                                                            File fileToDelete;
                                                            DpsLog.d(
                                                                DpsLogCategory.UPGRADE,
                                                                "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");
                                                            // Remove the classic preview cache and
                                                            // the webview and webdb directories
                                                            // from the app's private storage.
                                                            String[] filesToDelete = {
                                                                "FolioPreviewProviderCache",
                                                                "webview", "webdb" };
                                                            for (int i = 0; i < filesToDelete.length; i++) {
                                                              String s = filesToDelete[i];
                                                              // Context.getDir creates the named directory when it
                                                              // is missing. A directory absent before the cleanup
                                                              // is therefore created here and then deleted by the
                                                              // same loop.
                                                              fileToDelete = MainApplication
                                                                  .getAppContext().getDir(s,
                                                                      Context.MODE_PRIVATE);
                                                              if (fileToDelete.exists()
                                                                  && fileToDelete.isDirectory()) {
                                                                DpsLog.d(DpsLogCategory.UPGRADE,
                                                                    "[CleanUpClassic] Deleting folder: %s",
                                                                    fileToDelete.toString());
                                                                _fileUtils
                                                                    .recursiveDelete(fileToDelete,
                                                                        null);
                                                              }
                                                            }

                                                            // Remove the external files directory
                                                            // and the cache directory.
                                                            DpsLog.d(DpsLogCategory.UPGRADE,
                                                                "[CleanUpClassic] Clean up internal sdcard and cache directory");
                                                            // These two directories are null-checked in the same
                                                            // way as in the image-downsampling cleanup, because
                                                            // getExternalFilesDir may return null.
                                                            File externalFilesDir = MainApplication
                                                                .getAppContext()
                                                                .getExternalFilesDir(null);
                                                            File cacheDir = MainApplication
                                                                .getAppContext()
                                                                .getCacheDir();
                                                            if (externalFilesDir != null) {
                                                              DpsLog.d(DpsLogCategory.UPGRADE,
                                                                  "[CleanUpClassic] Deleting folder: %s",
                                                                  externalFilesDir.toString());
                                                              _fileUtils.recursiveDelete(
                                                                  externalFilesDir, null);
                                                            }
                                                            if (cacheDir != null) {
                                                              DpsLog.d(DpsLogCategory.UPGRADE,
                                                                  "[CleanUpClassic] Deleting folder: %s",
                                                                  cacheDir.toString());
                                                              _fileUtils.recursiveDelete(cacheDir,
                                                                  null);
                                                            }
                                                            // Remove all external storage
                                                            // directories.
                                                            DpsLog.d(DpsLogCategory.UPGRADE,
                                                                "[CleanUpClassic] Delete external SD card");
                                                            // StorageUtils may return null entries, so each one
                                                            // is checked for null, existence and being a
                                                            // directory before it is deleted.
                                                            for (File externalStorage : _storageUtils
                                                                .getExternalStorageDirs(null)) {
                                                              if (externalStorage != null
                                                                  && externalStorage.exists()
                                                                  && externalStorage.isDirectory()) {
                                                                DpsLog
                                                                    .d(
                                                                        DpsLogCategory.UPGRADE,
                                                                        "[CleanUpClassic] Deleting folder: %s",
                                                                        externalStorage.toString());
                                                                _fileUtils.recursiveDelete(
                                                                    externalStorage, null);
                                                              }

                                                            }

                                                            // Remove the universal image loader
                                                            // cache directories.
                                                            DpsLog.d(DpsLogCategory.UPGRADE,
                                                                "[CleanUpClassic] Delete Custom store images cache");
                                                            for (File file : _storageUtils
                                                                .getAndroidUniversalImageLoaderCacheDirectories()) {
                                                              if (file != null && file.exists()
                                                                  && file.isDirectory()) {
                                                                DpsLog.d(DpsLogCategory.UPGRADE,
                                                                    "[CleanUpClassic] Deleting folder: %s",
                                                                    file.toString());
                                                                _fileUtils.recursiveDelete(file,
                                                                    null);
                                                              }

                                                            }
                                                            // Writing true only after every deletion is what
                                                            // lets an interrupted run be detected and repeated.
                                                            upgradeEditor.putBoolean(
                                                                "cleanUpClassicFoliosDone", true);
                                                            upgradeEditor.apply();
                                                          }
                                                        };

  /**
   * Checks if the user has upgraded the Viewer and runs the cleanup and upgrade steps needed for
   * the previous version.
   */
  public void upgradeViewer() {
    // The running version comes from the application. The previous one comes from "UpgradePrefs",
    // and getOldVersion falls back to "0.0.0" when nothing has been stored.
    Version newVersion = Version.fromString(MainApplication.getViewerVersion());
    Version oldVersion = getOldVersion();

    /**
     * Cleanup for legacy viewer, classic viewer and image downsampling changes should be performed
     * in following order:
     * 
     * 1. Cleanup for legacy hidden folders of legacy viewer.
     * 
     * 2. Cleanup for image downsampling changes to discard old cache.
     * 
     * 3. Cleanup for wiping out old data of classic viewer
     */
    cleanUpLegacyViewerFoliosIfNeeded();
    // Each IfNeeded method only checks a flag and queues a Runnable, so these calls return at
    // once. Whether the Runnables also run in this order depends on BackgroundExecutor.
    cleanUpForImageDownsamplingIfNeeded();
    // The old version is passed in because a first classic cleanup starts only for versions before
    // 2015.0.
    cleanUpClassicViewerFoliosIfNeeded(oldVersion);

    // The cleanup checks sit above this return so that an unfinished cleanup is retried on every
    // launch, even when the version has not changed.
    if (oldVersion.equals(newVersion)) {
      // Version hasn't changed
      return;
    }
    // A fresh install is recognised by the "0.0.0" fallback version together with the absence of
    // an entitlement ticket. If a ticket exists but no version was stored, the code treats it as
    // an upgrade from 0.0.0: both re-registration blocks below run, and the install event is not
    // tracked.
    if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
      // New install: no stored version and no entitlement ticket
      setCurrentVersion();
      _appEvents.trackInstall();
      return;
    }

    // Any version below 2015.0 is also below 2016.1, so for example 2014.x enters both blocks and
    // queueReregisterDevice is called twice. Clearing "DevicePrefs" drops every key in that file.
    if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
      // If upgrading from a version before 2015.0, re-register the device
      _entitlementService.queueReregisterDevice();
      SharedPreferences.Editor devicePreferencesEdit = _sharedPreferencesFactory
          .getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE).edit();
      devicePreferencesEdit.clear().apply();
    }

    // Versions from 2015.0 up to just below 2016.1 are re-registered, but their device preferences
    // are kept.
    if (oldVersion.compareTo(new Version(2016, 1)) < 0) {
      _entitlementService.queueReregisterDevice();
    }

    // Storing the running version makes the next launch stop at the equal-version check.
    setCurrentVersion();
  }

  /**
   * Blocks run cumulatively on the schema number: for example, oldVersion 24 with newVersion 33
   * skips every block up to the one for 24 and runs each block from 25 through 33 in order.
   * newVersion never limits which blocks run. It is only appended to ids as a "-newVersion"
   * suffix, so with 33 an id X becomes X-33. This method opens no transaction of its own, and any
   * failing statement throws out of it.
   */
  public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The article and otherfoliopart tables are rebuilt through a temp table with an explicit
    // primary key. INSERT ... SELECT * copies by column position, so the old table must have
    // exactly the new table's columns in the same order.
    if (oldVersion < 2) {
      // recreate existing tables with the new column layout
      if (tableExists(db, "article")) {
        db.execSQL(
            "CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");

        db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
        db.execSQL("DROP TABLE `article`;");
        db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");

      }
      if (tableExists(db, "otherfoliopart")) {
        db.execSQL(
            "CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");

        db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
        db.execSQL("DROP TABLE `otherfoliopart`;");
        db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");

      }
      // The partdownload table is dropped without any of its data being migrated.
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "partdownload"));
    }

    // Each ALTER below is guarded only by the table's presence, not by the column's. SQLite
    // rejects adding a column that already exists, so these blocks assume the table is still at
    // the older layout.
    if (oldVersion < 3) {
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
        db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
      }
    }

    if (oldVersion < 4) {
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
      }
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
        // Only installed folios, those with installedVersion above -1, get a value: 'free' when
        // isFree is 1 and a copy of entitlementType when it is 0. Other isFree values, and every
        // folio that is not installed, are left NULL because the CASE has no ELSE.
        db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = "
            + "CASE `isFree` WHEN 1 THEN 'free' "
            + "WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
      }
    }
    if (oldVersion < 5) {
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
        db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
      }
    }
    // Every existing row of the four part tables is marked shouldPersist = 1. For folios, the
    // local root is cleared where installedVersion is -1, and installed folios are placed on the
    // 'internal' volume.
    if (oldVersion < 6) {
      if (tableExists(db, "folio")) {
        db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
        db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
        db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
        db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
        db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
      }
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
        db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
        db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
      }
      if (tableExists(db, "section")) {
        db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
        db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
        db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
      }
      if (tableExists(db, "otherfoliopart")) {
        db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
        db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
        db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
      }
    }

    // Every database below 20 loses these tables here, so the changes that blocks 2 to 6 made to
    // them are discarded when an old database passes through.
    if (oldVersion < 20) {
      // drop old tables
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "foliopreviewrecord"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "folio"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "article"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "section"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "otherfoliopart"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "sectiondownload"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "foliodownload"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "folioupdate"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "folioarchive"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "sectionupdate"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "subscription"));
    }

    // These tables are dropped with their data. Nothing in this method creates them again, so
    // later blocks guarded by tableExists skip them for any database that ran this block.
    if (oldVersion < 21) {
      // drop tables without migrating their data
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "article"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "banner"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cardtemplate"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "collection"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "collectionelement"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "layout"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "layoutcardtemplate"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "publication"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "pagedchunk"));
      db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "tile"));
    }

    // updateContentHref is a no-op when the article table is absent, which is the case for any
    // database that ran the block for 21.
    if (oldVersion < 22) {
      updateContentHref(db);
    }

    // Both helper upgrades run before the collection columns are added. Within this block they
    // also run even when no collection table exists.
    if (oldVersion < 23) {
      TypedIdsUpgrade.execute(db);
      UnversionedReferenceUpgrade.execute(db);

      // ALTER TABLE ADD leaves the new column NULL in existing rows, so each added column is
      // followed by an UPDATE that sets its starting value.
      if (tableExists(db, "collection")) {
        db.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
        db.execSQL("UPDATE `collection` SET `pinState` = 0;");
        db.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
        db.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
      }
    }

    // The local-storage and download columns are added to collection and then set to explicit
    // starting values, either 0 or NULL.
    if (oldVersion < 24) {
      if (tableExists(db, "collection")) {
        db.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
        db.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");
        db.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
        db.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");
        db.execSQL("ALTER TABLE `collection` ADD `localStorageId` VARCHAR;");
        db.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");
        db.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
        db.execSQL("UPDATE `collection` SET `localRoot` = NULL;");
        db.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
        db.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
      }

      {
        // Clear the image disk cache to remove the old cache
        DiskCache imageDiskCache = new InternalCacheDiskCacheFactory(
            MainApplication.getAppContext()).build();
        // Glide's default internal-cache disk cache is built and cleared so that images cached in
        // the old format are not reused.
        imageDiskCache.clear();
      }
    }

    // Block 25 appends the "-newVersion" suffix to collection ids, splits per-device state out of
    // collection into filteredcollectiondata, and rewrites collection references to
    // FilteredCollection form. Order matters within it, because several statements match on values
    // that later statements change.
    if (oldVersion < 25) {
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD `importance` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `advertiser` VARCHAR;");
      }
      if (tableExists(db, "banner")) {
        db.execSQL("ALTER TABLE `banner` ADD `importance` VARCHAR;");
      }
      if (tableExists(db, "collection")) {
        db.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
        db.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");
        // SQLite's SUBSTR is 1-based, so SUBSTR(id, 15) keeps the id from its 15th character
        // onward. It fills latestVersion only for rows where that column is still NULL, and it
        // runs before the id gets its version suffix.
        db.execSQL("UPDATE `collection` SET `latestVersion` = "
            + "SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");
        // The same "-newVersion" suffix is added to collectionelement.collectionId and
        // pagedchunk.collectionId below, so those rows still point at the renamed collections.
        db.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");
      }
      if (tableExists(db, "collectionelement")) {
        db.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-"
            + newVersion + "';");
        // 'VIEW' elements become 'FILTERED_COLLECTION', and article and banner element ids gain a
        // type prefix separated by '::::'.
        db.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' " +
            "WHERE `contentElementType` = 'VIEW';");
        db.execSQL("UPDATE `collectionelement` SET `contentElementId` = " +
            "'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");
        db.execSQL("UPDATE `collectionelement` SET `contentElementId` = " +
            "'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");
      }
      if (tableExists(db, "pagedchunk")) {
        db.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-"
            + newVersion + "';");
      }
      // Both auto-update flags default to 0 and are set to 1 only for references whose
      // currentVersion starts with 'Collection::::'. They are set before that value is rewritten,
      // because once it is rewritten the pattern no longer matches.
      if (tableExists(db, "unversionedreference")) {
        db.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 "
            + "WHERE `currentVersion` LIKE 'Collection::::%';");
        db.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
        db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");
        db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 "
            + "WHERE `currentVersion` LIKE 'Collection::::%';");
        // With newVersion 33, the reference 'Collection::::abc' becomes
        // 'FilteredCollection::::abc-33::::NO_HASH'. latestVersion is rewritten separately and is
        // matched on its own prefix.
        db.execSQL("UPDATE `unversionedreference` SET `currentVersion` = "
            + "'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' "
            + "WHERE `currentVersion` LIKE 'Collection::::%';");
        db.execSQL("UPDATE `unversionedreference` SET `latestVersion` = "
            + "'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' "
            + "WHERE `latestVersion` LIKE 'Collection::::%';");
      }

      // The per-device columns are copied into the new table using the ids that already carry the
      // version suffix. Each id then gets 'Filtered' in front and '::::NO_HASH' at the end, so
      // with newVersion 33 the id X becomes 'FilteredX-33::::NO_HASH'. The visibility columns
      // start as NULL.
      if (tableExists(db, "collection")) {
        db.execSQL("CREATE TABLE `filteredcollectiondata` "
            + "(`collectionId` VARCHAR , `pinState` INTEGER , `lastAccessedTime` BIGINT , "
            + "`tempRoot` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , "
            + "`downloadFlags` INTEGER , `visibilityMap` BLOB , `visibilityHash` VARCHAR , "
            + "PRIMARY KEY (`collectionId`) );");
        db.execSQL(
            "INSERT INTO 'filteredcollectiondata' (`collectionId`, `pinState`, `lastAccessedTime`, "
                + "`tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) SELECT `id`, "
                + "`pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, "
                + "`downloadFlags` FROM `collection`;");
        db.execSQL("UPDATE `filteredcollectiondata` SET `collectionId` = 'Filtered' || "
            + "`collectionId`" + " || '::::NO_HASH';");
        db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
        db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");

        // The new collection layout drops the six per-device columns copied above. importance and
        // advertiser are not in the INSERT list, so they start as NULL for every row.
        db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , "
            + "`horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , "
            + "`readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , "
            + "`openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , "
            + "`shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , "
            + "`category` VARCHAR , `department` VARCHAR , `author` VARCHAR , "
            + "`authorUrl` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , "
            + "`socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , "
            + "`id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , "
            + "`name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , "
            + "`modified` VARCHAR , `isShell` SMALLINT , `importance` VARCHAR , `advertiser` VARCHAR , "
            + "PRIMARY KEY (`id`) );");
        db.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, "
            + "`horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, "
            + "`backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, "
            + "`abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, "
            + "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, "
            + "`entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, "
            + "`modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, "
            + "`layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, "
            + "`openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, "
            + "`shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, "
            + "`socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, "
            + "`latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from "
            + "`collection`;");
        // The old table is dropped only after the copy, and the rename gives the new table its
        // name. A failure before the drop leaves the old table in place together with
        // collection_temp.
        db.execSQL("DROP TABLE `collection`;");
        db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");

      }
    }

    // A device segment query parameter built from SettingsService is appended to latestVersion.
    // Inside the quoted LIKE patterns the '?' is literal text, so each statement binds only the
    // single argument outside the quotes.
    if (oldVersion < 26) {
      if (tableExists(db, "publication")) {
        db.execSQL("UPDATE `publication` SET `latestVersion` = `latestVersion` || ?;",
            new Object[] { "?deviceSegment=" + _settingsService.getSegmentName() });
      }
      // The '&' form runs first, for URLs that already contain '?'. If the order were reversed,
      // rows given '?deviceSegment=' would then contain '?' and would receive the parameter a
      // second time in its '&' form.
      if (tableExists(db, "collection")) {
        db.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? " +
            "WHERE `latestVersion` LIKE '%?%';",
            new Object[] { "&deviceSegment=" + _settingsService.getSegmentName() });
        db.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? " +
            "WHERE `latestVersion` NOT LIKE '%?%';",
            new Object[] { "?deviceSegment=" + _settingsService.getSegmentName() });
      }
      // Publication references, and collection references whose filtered data has pinState 0, are
      // flagged for automatic update. The block is skipped unless both tables exist.
      if (tableExists(db, "unversionedreference") && tableExists(db, "filteredcollectiondata")) {
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 "
            + "WHERE `currentVersion` LIKE 'Publication::::%';");
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 " +
            "WHERE `currentVersion` IN (SELECT `collectionId` " +
            "FROM `filteredcollectiondata` " +
            "WHERE `pinState` == 0);");
      }
    }

    // Block 27 rebuilds collection, banner and article with explicit column lists, then adds the
    // new article and collection columns to the rebuilt tables.
    if (oldVersion < 27) {
      if (tableExists(db, "publication")) {
        db.execSQL("ALTER TABLE `publication` ADD `searchHref` VARCHAR;");
        db.execSQL("ALTER TABLE `publication` ADD `isSearchEnabled` SMALLINT;");
        db.execSQL("UPDATE `publication` SET `isSearchEnabled` = 0;");
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 " +
            "WHERE `currentVersion` LIKE 'Publication::::%';");
      }
      // A publication reference is flagged in the same way whether or not the publication table
      // exists.
      if (tableExists(db, "unversionedreference")) {
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 " +
            "WHERE `currentVersion` LIKE 'Publication::::%';");
      }
      // The rebuild copies the listed columns by name, so importance and advertiser, which started
      // as NULL in block 25, are carried over. Columns missing from the list do not survive the
      // rebuild.
      if (tableExists(db, "collection")) {
        // Recreate the collection table with the listed columns
        db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , " +
            "`horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , " +
            "`readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , " +
            "`openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , " +
            "`shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , " +
            "`category` VARCHAR , `department` VARCHAR , `author` VARCHAR , " +
            "`authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , " +
            "`socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , " +
            "`importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , " +
            "`latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , " +
            "`created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , " +
            "PRIMARY KEY (`id`) )");
        db.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, " +
            "`layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, " +
            "`openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, " +
            "`shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, " +
            "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
            "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, " +
            "`created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, " +
            "`layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, " +
            "`openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, " +
            "`shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, " +
            "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
            "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, " +
            "`created`, `modified`, `isShell` from `collection`;"
        );
        db.execSQL("DROP TABLE `collection`;");
        db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
      }
      // The banner rebuild reads every listed column by name, so the SELECT fails if the old
      // banner table lacks any of them.
      if (tableExists(db, "banner")) {
        // Recreate the banner table with the listed columns
        db.execSQL("CREATE TABLE `banner_temp` (`adType` VARCHAR , `adCategory` VARCHAR , " +
            "`tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , " +
            "`shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , " +
            "`category` VARCHAR , `department` VARCHAR , `author` VARCHAR , " +
            "`authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , " +
            "`socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , " +
            "`importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , " +
            "`latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , " +
            "`created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , " +
            "PRIMARY KEY (`id`) )");
        db.execSQL("INSERT INTO `banner_temp` (`adType`, `adCategory`, `tapAction`, `webLinkUrl`, " +
            "`title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, " +
            "`author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, " +
            "`productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, " +
            "`latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) " +
            "SELECT `adType`, `adCategory`, `tapAction`, `webLinkUrl`, " +
            "`title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, " +
            "`author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, " +
            "`productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, " +
            "`latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` " +
            "from `banner`;"
        );
        db.execSQL("DROP TABLE `banner`;");
        db.execSQL("ALTER TABLE `banner_temp` RENAME TO `banner`;");
      }

      // Article columns that are not in this list are dropped. The columns created in the next
      // step start as NULL, because ALTER TABLE ADD gives no default.
      if (tableExists(db, "article")) {
        // Recreate the article table with the listed columns; new columns are added below
        db.execSQL("CREATE TABLE `article_temp` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , " +
            "`hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , " +
            "`dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , " +
            "`localStorageId` VARCHAR , `migrated` SMALLINT , " +
            "`localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , " +
            "`manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , " +
            "`accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` " +
            "TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , " +
            "`author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , " +
            "`thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , " +
            "`productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` " +
            "VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , " +
            "`name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , " +
            "`modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
        db.execSQL("INSERT INTO `article_temp` (`downloadSize` , " +
            "`lastAccessedTime` , `hideFromBrowsePage`, `pages` , " +
            "`smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, " +
            "`migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, " +
            "`productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , " +
            "`shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, " +
            "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
            "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, " +
            "`created`, `modified`, `isShell`)" +
            "SELECT `downloadSize` , " +
            "`lastAccessedTime` , `hideFromBrowsePage`, `pages` , " +
            "`smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, " +
            "`migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, " +
            "`productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , " +
            "`shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, " +
            "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
            "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, " +
            "`created`, `modified`, `isShell` from `article`;");
        db.execSQL("DROP TABLE `article`;");
        db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
      }
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD `articleText` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `adType` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `adCategory` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `socialSharingImageHref` BLOB;");
        db.execSQL("ALTER TABLE `article` ADD `availabilityDate` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `keywords` BLOB;");
        db.execSQL("ALTER TABLE `article` ADD `url` VARCHAR;");
        db.execSQL("ALTER TABLE `article` ADD `isTrustedContent` INTEGER;");
      }
      if (tableExists(db, "collection")) {
        db.execSQL("ALTER TABLE `collection` ADD `socialSharingImageHref` BLOB;");
        db.execSQL("ALTER TABLE `collection` ADD `availabilityDate` VARCHAR;");
        db.execSQL("ALTER TABLE `collection` ADD `keywords` BLOB;");
        db.execSQL("ALTER TABLE `collection` ADD `url` VARCHAR;");
        db.execSQL("ALTER TABLE `collection` ADD `isIssue` INTEGER;");
      }
    }

    // Only socialSharingImageHref is checked. The four columns are treated as a group, so a table
    // that already has that column is assumed to have the other three as well.
    if (oldVersion < 28) {
      // Add the banner columns only if they are not there yet
      if (tableExists(db, "banner")) {
        if (!columnExists(db, "banner", "socialSharingImageHref")) {
          db.execSQL("ALTER TABLE `banner` ADD `socialSharingImageHref` BLOB;");
          db.execSQL("ALTER TABLE `banner` ADD `availabilityDate` VARCHAR;");
          db.execSQL("ALTER TABLE `banner` ADD `keywords` BLOB;");
          db.execSQL("ALTER TABLE `banner` ADD `url` VARCHAR;");
        }
      }
    }
    // The tile table is dropped again here. isFitToScreen is set to 1 for every existing article
    // after the column is added.
    if (oldVersion < 29) {
      db.execSQL("DROP TABLE IF EXISTS `tile`;");
      if (tableExists(db, "article")) {
        db.execSQL("ALTER TABLE `article` ADD `isFitToScreen` INTEGER;");
        // Default value for fit to screen is true
        db.execSQL("UPDATE `article` SET `isFitToScreen` = 1;");
      }
    }
    // Block 30 appends the "-newVersion" suffix to publication and collection ids and to every row
    // that refers to them, so the references keep matching their targets.
    if (oldVersion < 30) {
      if (tableExists(db, "publication")) {
        db.execSQL("ALTER TABLE `publication` ADD `pushEndpointHref` VARCHAR;");
        db.execSQL("UPDATE `publication` SET `id` = `id` || '-" + newVersion + "';");
      }
      if (tableExists(db, "unversionedreference")) {
        db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 "
            + "WHERE `currentVersion` LIKE 'Publication::::%';");
        // Update the current version as well
        db.execSQL(
            "UPDATE `unversionedreference` SET `currentVersion` = `currentVersion` || '-"
                + newVersion + "' WHERE currentVersion LIKE 'Publication::::%';");
        db.execSQL(
            "UPDATE `unversionedreference` SET `latestVersion` = `latestVersion` || '-"
                + newVersion + "' WHERE latestVersion LIKE 'Publication::::%';");
      }
      if (tableExists(db, "collection")) {
        db.execSQL("UPDATE collection SET id = id || '-" + newVersion + "';");
      }
      if (tableExists(db, "collectionelement")) {
        db.execSQL("UPDATE collectionelement SET collectionId = collectionId || '-" + newVersion
            + "';");
      }
      if (tableExists(db, "pagedchunk")) {
        db.execSQL("UPDATE pagedchunk SET collectionId = collectionId || '-" + newVersion + "';");
      }
      // With newVersion 33, 'FilteredCollection::::/a::::h' becomes 'TEMPORARY_PLACEHOLDERa::::h',
      // then 'TEMPORARY_PLACEHOLDERa-33::::h', then 'FilteredCollection::::/a-33::::h'. Rows whose
      // pinState is the PINNED mask are then moved to the silent pin-in-progress mask. The
      // comparison uses LIKE against the mask's decimal text.
      if (tableExists(db, "filteredcollectiondata")) {
        // Insert '-{newVersion}' before each '::::' separator. The 'FilteredCollection::::/'
        // prefix is swapped for a placeholder first so it stays unchanged.
        db
            .execSQL("UPDATE filteredcollectiondata SET collectionId = "
                + "REPLACE( REPLACE( REPLACE(collectionId, "
                + "'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), "
                + "'::::',  '-" + newVersion
                + "::::'), 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/');");

        // Move pinned collections to the silent pin-in-progress state
        db.execSQL("UPDATE `filteredcollectiondata` SET `pinState` = "
            + FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT.mask
            + " WHERE `pinState` LIKE '" + FilteredCollection.PinState.PINNED.mask + "';");
      }
      // The same three-step REPLACE is applied to both version columns of every FilteredCollection
      // reference, and the reference is flagged for automatic update, so that it matches the
      // renamed filteredcollectiondata ids.
      if (tableExists(db, "unversionedreference")) {
        // Replace the reference in unversionedreference table
        db.execSQL("UPDATE unversionedreference SET tryAutoUpdate = 1, " +
            "currentVersion = REPLACE( REPLACE( REPLACE(currentVersion, " +
            "'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), '::::',  '-" + newVersion +
            "::::'), 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/'), " +
            "latestVersion = REPLACE( REPLACE( REPLACE(latestVersion, 'FilteredCollection::::/', " +
            "'TEMPORARY_PLACEHOLDER'), '::::',  '-" + newVersion + "::::')" +
            ", 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/')" +
            " WHERE currentVersion LIKE 'FilteredCollection::::%';");
      }
      db.execSQL("DROP TABLE IF EXISTS `articlesharedresource`;");

      // Any article whose flags differ from the NOTHING mask, including combinations of several
      // flags, is reset to the single DOWNLOAD_INITIATED mask. NOT LIKE compares against the
      // NOTHING mask's decimal text, so NULL flags are not matched and stay NULL.
      if (tableExists(db, "article")) {
        db.execSQL("UPDATE `article` SET `downloadFlags` = " +
            DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` " +
            "NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");
      }

      // entityId is copied from manifestJsonHref here. Block 31 overwrites it again with
      // latestVersion.
      if (tableExists(db, "sharedresource")) {
        db.execSQL("ALTER TABLE `sharedresource` ADD `lastModified` VARCHAR;");
        db.execSQL("UPDATE `sharedresource` SET `entityId` = `manifestJsonHref`");
      }
    }
    // Block 31 repeats the article flag reset from block 30 and also applies it to dynamicbanner.
    // SharedResource references are deleted outright instead of being rewritten.
    if (oldVersion < 31) {
      if (tableExists(db, "sharedresource")) {
        db.execSQL("UPDATE `sharedresource` SET `entityId` = `latestVersion`;");
      }
      if (tableExists(db, "unversionedreference")) {
        db.execSQL("DELETE FROM `unversionedreference` WHERE `currentVersion` " +
            "LIKE 'SharedResource::::%'");
      }
      db.execSQL("DROP TABLE IF EXISTS `articlesharedresource`;");
      db.execSQL("DROP TABLE IF EXISTS `dynamicbannersharedresource`;");
      if (tableExists(db, "article")) {
        db.execSQL("UPDATE `article` SET `downloadFlags` = " +
            DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` " +
            "NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");
      }

      if (tableExists(db, "dynamicbanner")) {
        db.execSQL("UPDATE `dynamicbanner` SET `downloadFlags` = " +
            DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` " +
            "NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");
      }
    }
    // Each call adds the four edge auth columns and silently skips tables that do not exist.
    if (oldVersion < 32) {
      // Add the edge auth token columns to the content tables
      addEdgeAuthTokenColumns(db, "cardtemplate");
      addEdgeAuthTokenColumns(db, "layout");
      addEdgeAuthTokenColumns(db, "publication");
      addEdgeAuthTokenColumns(db, "sharedresource");
      addEdgeAuthTokenColumns(db, "banner");
      addEdgeAuthTokenColumns(db, "collection");
      addEdgeAuthTokenColumns(db, "article");
      addEdgeAuthTokenColumns(db, "dynamicbanner");

      if (tableExists(db, "publication")) {
        db.execSQL("ALTER TABLE `publication` ADD `getArticleProductIdsHref` VARCHAR;");
      }

    }
    // Scanning stops at the first value that cannot be deserialized, and then every row's scroll
    // position is cleared, not just the bad ones. If the column index comes back negative, nothing
    // is scanned or cleared.
    if (oldVersion < 33) {
      // If any stored scroll position object can't be deserialized, discard all scroll positions.
      if (tableExists(db, "collectionelement")) {
        boolean isCorrupted = false;
        Cursor cursor = db.rawQuery("SELECT scrollPosition FROM collectionelement", null);
        int scrollPositionIndex = cursor.getColumnIndex("scrollPosition");
        if (scrollPositionIndex >= 0) {
          byte[] blob = null;
          ObjectInputStream input = null;

          try {
            while (cursor.moveToNext()) {
              // NULL cells report FIELD_TYPE_NULL and are skipped, so only stored BLOB values are
              // tested.
              if (cursor.getType(scrollPositionIndex) == Cursor.FIELD_TYPE_BLOB) {
                blob = cursor.getBlob(scrollPositionIndex);

                if (blob != null) {
                  // If we can read the object, assume it's readable
                  input = new ObjectInputStream(new ByteArrayInputStream(blob));
                  // The object that is read is thrown away. Only whether deserialization succeeds
                  // matters here.
                  input.readObject();
                }
              }
            }
          } catch (ClassNotFoundException e) {
            // InvalidClassException and StreamCorruptedException are subclasses of IOException, so
            // the IOException branch catches any other I/O failure, such as a truncated stream.
            // Runtime exceptions are not caught and propagate after the finally block.
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: "
                    + e);
            isCorrupted = true;
          } catch (InvalidClassException e) {
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: "
                    + e);
            isCorrupted = true;
          } catch (StreamCorruptedException e) {
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: "
                    + e);
            isCorrupted = true;
          } catch (IOException e) {
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: "
                    + e);
            isCorrupted = true;
          } finally {
            // The cursor is closed whether the scan ends normally or stops on a caught exception.
            cursor.close();
          }

          if (isCorrupted) {
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] Found corrupted scroll position objects, discarding them all.");
            db.execSQL("UPDATE `collectionelement` SET `scrollPosition` = NULL;");
          } else {
            DpsLog.i(DpsLogCategory.UPGRADE,
                "[Cleanup SerialVersionUID] No corrupted scroll position objects found. ");
          }
        }
      }

    }
  }

  /**
   * The four columns are not checked one by one. Calling this on a table that already has any of
   * them makes SQLite reject the duplicate column and throw, so it must run only once per table.
   */
  private void addEdgeAuthTokenColumns(SQLiteDatabase db, String tableName) {
    if (tableExists(db, tableName)) {
      db.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthToken` VARCHAR;");
      db.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenTimestamp` BIGINT;");
      db.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenDuration` BIGINT;");
      db.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenScope` VARCHAR;");
    }
  }

  /**
   * Each article with a non-null manifestHref gets a contentHref equal to that value minus its
   * last 19 characters. For example, a 50-character href keeps characters 0 to 30. An href shorter
   * than 19 characters makes substring throw StringIndexOutOfBoundsException. Rows are updated one
   * by one while the cursor over the same table is still open.
   */
  private void updateContentHref(SQLiteDatabase db) {
    if (tableExists(db, "article")) {
      Cursor cursor = null;
      try {
        cursor = db.query("article", new String[] {
            "id",
            "manifestHref"
        }, "manifestHref IS NOT NULL", null, null, null, null);
        while (cursor.moveToNext()) {
          String id = cursor.getString(0);
          String manifestHref = cursor.getString(1);
          // Strip the trailing 19 characters of the manifest href to get the content href
          manifestHref = manifestHref.substring(0, manifestHref.length() - 19);
          db.execSQL("UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;",
              new Object[] { manifestHref, id });
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  // Check to see if the shared preferences for old versions are present.
  private boolean oldPreferencesFound() {
    SharedPreferences entitlementPreferences = _sharedPreferencesFactory.getSharedPreferences(
        "EntitlementPrefs", Context.MODE_PRIVATE);
    return entitlementPreferences.getString("entitlementTicket", null) != null;
  }

  // Get the old viewer version, if not found, use 0.0.0
  private Version getOldVersion() {
    SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
        0);
    String viewerVersion = upgradePrefs.getString("oldViewerVersion", "0.0.0");
    return Version.fromString(viewerVersion);
  }

  // Store the version of the running viewer
  private void setCurrentVersion() {
    // The string stored is the raw viewer version from MainApplication, so the next getOldVersion
    // parses the same text.
    SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
        0);
    SharedPreferences.Editor upgradeEditor = upgradePrefs.edit();
    upgradeEditor.putString("oldViewerVersion", MainApplication.getViewerVersion());
    upgradeEditor.apply();
  }

  /**
   * sqlite_master holds indexes, views and triggers as well as tables, and the query does not
   * filter by type. An index or view with this name therefore also counts as present.
   */
  public static boolean tableExists(SQLiteDatabase db, String tableName) {
    Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;",
        new String[] { tableName });
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.close();
        return true;
      }
      cursor.close();
    }
    return false;
  }

  /**
   * The column names come from the query itself rather than from any row, so the check also works
   * on an empty table. getColumnIndex returns -1 when the name is not among them.
   */
  public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
    if (!tableExists(db, tableName)) {
      return false;
    }
    Cursor cursor = db.rawQuery(String.format("SELECT * FROM `%s` LIMIT 1;", tableName), null);
    if (cursor != null) {
      if (cursor.getColumnIndex(columnName) >= 0) {
        cursor.close();
        return true;
      }
      cursor.close();
    }
    return false;
  }

  /**
   * Clean up the external files and cache directories once for the image downsampling change
   */
  protected void cleanUpForImageDownsamplingIfNeeded() {
    // A missing flag reads as false, so the cleanup is queued until its Runnable has finished and
    // written true.
    SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
        0);
    boolean cleanUpDone = upgradePrefs.getBoolean("cleanUpForImageDownsamplingDone", false);
    if (!cleanUpDone) {
      _backgroundExecutor.execute(_cleanUpForImageDownsampling);
    }
  }

  /**
   * Clean up legacy folio hidden directories if it exists
   */
  protected void cleanUpLegacyViewerFoliosIfNeeded() {
    // Like the image-downsampling check, this queues the cleanup on every launch until the
    // Runnable has stored its flag.
    SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
        0);
    boolean cleanUpDone = upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false);
    if (!cleanUpDone) {
      _backgroundExecutor.execute(_cleanUpLegacyFolios);
    }
  }

  /**
   * Clean up classic viewer folio data when upgrading from a version before 2015.0, or when an
   * earlier cleanup did not finish
   */
  protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion) {
    // There are three cases. If the flag is absent, the cleanup starts only for versions before
    // 2015.0. If the flag is false, an earlier run started and did not finish, so it is repeated
    // whatever the version. If the flag is true, nothing happens. Newer versions never write the
    // flag, so they go through this check on every launch.
    SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
        0);

    if (!upgradePrefs.contains("cleanUpClassicFoliosDone")) {
      if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
        _backgroundExecutor.execute(_cleanUpClassicFolios);
      }
    } else if (!upgradePrefs.getBoolean("cleanUpClassicFoliosDone", true)) {
      _backgroundExecutor.execute(_cleanUpClassicFolios);
    }
  }

}
