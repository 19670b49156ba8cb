/*
 * Names the kinds of content entity and converts between three spellings: the camel-case value
 * stored in each constant and matched by parse(String), the class-style name from toString, and
 * the identifier form from toEdsIdString. parse(Entity) instead picks the constant from the
 * runtime class of a model object. Both parse methods return null when nothing matches.
 */
package com.adobe.dps.viewer.model.enums;

import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.SharedResource;

public enum EntityType {
    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    DYNAMIC_BANNER("dynamicBanner"),
    PUBLICATION("publication"),
    SHARED_RESOURCE("sharedResource"),
    FILTERED_COLLECTION("filteredCollection");

    private EntityType(String value) {
        this._value = value;
    }

    /**
     * Read only by parse(String); toString returns a different spelling.
     */
    private String _value;

    public String toString() {
        switch (this) {
            case VIEW:
                return "Collection";
            case CARD_TEMPLATE:
                return "CardTemplate";
            case LAYOUT:
                return "Layout";
            case ARTICLE:
                return "Article";
            case BANNER:
                return "Banner";
            case DYNAMIC_BANNER:
                return "DynamicBanner";
            case PUBLICATION:
                return "Publication";
            case SHARED_RESOURCE:
                return "SharedResource";
            case FILTERED_COLLECTION:
                return "FilteredCollection";
            default:
                return null;
        }
    }

    public String toEdsIdString() {
        switch(this) {
            case VIEW:
            // Filtered collections share the "view" identifier with plain collections.
            case FILTERED_COLLECTION:
                return "view";
            default:
                // Other types use their class-style name, e.g. ARTICLE gives "Article".
                return this.toString();
        }
    }

    public static EntityType parse(String type) {
        for (EntityType t : EntityType.values()) {
            // The match is exact and case-sensitive: "cardTemplate" gives CARD_TEMPLATE, but
            // "CardTemplate" (the toString form) reaches the final null.
            if (t._value.equals(type)) {
                return t;
            }
        }

        // 'collection' is also accepted as a name for VIEW
        if ("collection".equals(type)) {
            return VIEW;
        }

        return null;
    }

    public static EntityType parse(Entity entity) {
        if (entity instanceof Article) {
            return ARTICLE;
        } else if (entity instanceof FilteredCollection) {
            return FILTERED_COLLECTION;
        } else if (entity instanceof Collection) {
            return VIEW;
        } else if (entity instanceof CardTemplate) {
            return CARD_TEMPLATE;
        } else if (entity instanceof Layout) {
            return LAYOUT;
        } else if (entity instanceof Banner) {
            return BANNER;
        } else if (entity instanceof DynamicBanner) {
            return DYNAMIC_BANNER;
        } else if (entity instanceof Publication) {
            return PUBLICATION;
        } else if (entity instanceof SharedResource) {
            return SHARED_RESOURCE;
        } else {
            // A null entity fails every instanceof test and lands here.
            return null;
        }
    }

}
