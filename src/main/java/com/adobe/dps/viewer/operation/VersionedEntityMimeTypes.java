/*
 * Maps model entities to versioned vendor JSON media-type strings. getMimeType tests the entity's
 * type against a fixed chain of instanceof checks and returns the matching constant. Collections
 * split further on their search flag. Anything unmatched, including null, logs an error under the
 * model category and yields null.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes 
{
    /**
     * Each constant joins a vendor media type with a version parameter. VIEW_ELEMENTS,
     * SEARCH_ELEMENTS and PRODUCT_IDS are never returned by getMimeType below.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    
    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
    
    public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
    
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";

    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";

    public static String BANNER = "application/vnd.adobe.banner+json; version=1";

    public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";

    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";

    @Inject
    public VersionedEntityMimeTypes()
    {
    }
    
    /**
     * The first matching instanceof branch wins. If one listed model type extends another, the
     * earlier branch decides the result. Callers must handle a null return for unlisted types.
     */
    public String getMimeType(Entity entity)
    {
        String mimeType = null;
        if (entity instanceof Publication)
        {
            mimeType = PUBLICATION;
        }
        else if (entity instanceof Collection)
        {
            // A Collection with isSearch true maps to the search type, and any other Collection to
            // the view type.
            if (((Collection)entity).isSearch())
            {
                mimeType = SEARCH;
            }
            else
            {
                mimeType = VIEW;
            }
        }
        else if (entity instanceof Layout)
        {
            mimeType = LAYOUT;
        }
        else if (entity instanceof Article)
        {
            mimeType = ARTICLE;
        }
        else if (entity instanceof Banner)
        {
            mimeType = BANNER;
        }
        else if (entity instanceof DynamicBanner)
        {
            mimeType = DYNAMIC_BANNER;
        }
        else if (entity instanceof CardTemplate)
        {
            mimeType = CARD_TEMPLATE;
        }
        else
        {
            // A null entity fails every instanceof test and lands here. The ternary avoids calling
            // getClass on null, so the log entry shows null instead of throwing.
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", 
                entity == null ? null : entity.getClass().getSimpleName());
        }
        return mimeType;
    }
}
