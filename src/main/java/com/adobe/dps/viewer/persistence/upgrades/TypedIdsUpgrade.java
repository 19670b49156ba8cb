/*
 * Rewrites stored identifiers in place so each one carries a type prefix. Entity ids, and the
 * columns that reference them, gain a prefix such as 'Layout::::'. Each publicationId column gains
 * 'urn:'. Each table is updated only when UpgradeHelper reports that it exists, so a database
 * without some of these tables still upgrades. Every UPDATE has no WHERE clause and prepends
 * without checking for an existing prefix, so execute must run once per database; a second run
 * would give 'Layout::::Layout::::abc'.
 */
package com.adobe.dps.viewer.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.adobe.dps.viewer.persistence.UpgradeHelper;

public class TypedIdsUpgrade
{
    public static void execute(SQLiteDatabase db)
    {
        // Fix up collection elements;
        if (UpgradeHelper.tableExists(db, "collection"))
        {
            // A reference column is prefixed with the type of the row it points to. A layoutId of
            // 'abc' becomes 'Layout::::abc', which matches the id the layout table itself gets
            // further down. In SQLite, concatenating with NULL yields NULL, so null references
            // stay null.
            db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
        }

        if (UpgradeHelper.tableExists(db, "collectionelement"))
        {
            db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }

        if (UpgradeHelper.tableExists(db, "layoutcardtemplate"))
        {
            db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }

        if (UpgradeHelper.tableExists(db, "pagedchunk"))
        {
            db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
        }

        if (UpgradeHelper.tableExists(db, "tile"))
        {
            db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
        }

        if (UpgradeHelper.tableExists(db, "articlesharedresource"))
        {
            db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
        }

        // Fix up URN entities;
        if (UpgradeHelper.tableExists(db,"publication"))
        {
            // The id takes the entity's type prefix, while publicationId only gains 'urn:': id
            // 'p1' becomes 'Publication::::p1' and publicationId 'x' becomes 'urn:x'.
            db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        // The collection table is updated a second time here, now for its own id; the earlier
        // statement changed only layoutId, so no column is prefixed twice.
        if (UpgradeHelper.tableExists(db, "collection"))
        {
            db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        if (UpgradeHelper.tableExists(db, "layout"))
        {
            db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        if (UpgradeHelper.tableExists(db, "cardtemplate"))
        {
            db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        if (UpgradeHelper.tableExists(db, "article"))
        {
            db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        if (UpgradeHelper.tableExists(db, "banner"))
        {
            db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }

        if (UpgradeHelper.tableExists(db, "sharedresource"))
        {
            db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
    }
}
