/*
 * Creates the unversionedreference table and fills it with one row per distinct entityId from the
 * publication and collection tables. Both currentVersion and latestVersion point at the id of that
 * entity's most recently published row. The table must exist before upgradeTable runs, since every
 * insert targets it. Source tables that are absent are skipped.
 */
package com.adobe.dps.viewer.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dps.viewer.persistence.UpgradeHelper;

public class UnversionedReferenceUpgrade
{
    public static void execute(SQLiteDatabase db)
    {
        // Create the table;
        String tableSpec = "`entityId` VARCHAR "
                + ", `currentVersion` VARCHAR "
                + ", `latestVersion` VARCHAR "
                + ", PRIMARY KEY (`entityId`) ";
        // entityId is the primary key, so each entity gets at most one row. Inserting an entityId
        // that is already present, for example one shared by a publication and a collection, makes
        // execSQL throw.
        String createSql = "CREATE TABLE IF NOT EXISTS `unversionedreference` (" + tableSpec + ");";
        db.execSQL(createSql);

        // Now work with any existing content;
        upgradeTable(db, "publication");
        upgradeTable(db, "collection");
    }

    private static void upgradeTable(SQLiteDatabase db, String tableName)
    {
        if (!UpgradeHelper.tableExists(db, tableName))
        {
            return;
        }

        Cursor entities = null;
        try
        {
            // Get all entity IDs from the table;
            entities = db.query(true, tableName, new String[]{"entityId"}, null, null, null, null, null, null);
            while (entities.moveToNext())
            {
                // Get the latest entity version;
                String entityId = entities.getString(0);
                Cursor latestVersion = null;
                try
                {
                    // Sorting on published descending puts the newest version first: rows v1
                    // (published 10) and v2 (published 20) yield v2. The entityId came from this
                    // same table, so moveToFirst finds at least one row.
                    latestVersion = db.query(false, tableName, new String[] { "id", "published" },
                            "`entityId` = ?", new String[] { entityId }, null, null, "published DESC", null);
                    latestVersion.moveToFirst();
                    String latestId = latestVersion.getString(0);

                    // Both version columns start at the same id, the latest one.
                    db.execSQL("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);",
                            new Object[] { entityId, latestId, latestId });
                }
                finally
                {
                    if (latestVersion != null)
                    {
                        latestVersion.close();
                    }
                }
            }
        }
        finally
        {
            // The nested finally blocks close the per-entity cursor each time and the outer cursor
            // once, even when an insert throws.
            if (entities != null)
            {
                entities.close();
            }
        }
    }
}
