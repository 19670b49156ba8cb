package com.adobe.dps.viewer.debug.log;

/**
 * Every category is enabled unless its constructor passes false. ACQUISITION_TRACKING and
 * CHROME_CUSTOMIZATION pass true explicitly.
 */
public enum DpsLogCategory {
    ACQUISITION_TRACKING("ACQUISITION_TRACKING", true),
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE_VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH_VIEW"),
    BACKDOOR("BACKDOOR"),
    BITMAP_POOLING("BITMAP_POOLING", false),
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    BROWSE_VIEW("BROWSE_VIEW"),
    CARD_VIEW("CARD_VIEW"),
    CHUNKS("CHUNKS"),
    CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
    CONFIG("CONFIG"),
    CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    CONTENT_PROCESSING("CONTENT_PROCESSING"),
    CONTENT_UPDATE("CONTENT_UPDATE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
    DRAWER("DRAWER"),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
    FRAGMENT("FRAGMENT"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HUD("HUD"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS_BRIDGE"),
    LOGGING("LOGGING"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PDF("PDF"),
    PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
    PDF_HYPER_LINK("PDF_HYPER_LINK"),
    PERFORMANCE("PERFORMANCE", false),
    PINNING("PINNING"),
    PLUGIN("PLUGIN"),
    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
    PLUGIN_DEVICE("PLUGIN_DEVICE"),
    PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"),
    PLUGIN_USER("PLUGIN_USER"),
    PREFETCH("PREFETCH"),
    PREFLIGHT("PREFLIGHT"),
    PROOFING("PROOFING"),
    PURCHASING("PURCHASING"),
    PUSH("PUSH"),
    RENDERER("RENDERER", false),
    SCROLL_VIEW("SCROLL_VIEW"),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    TEST("TEST"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW");

    /**
     * The tag is never null and is at most 23 characters long.
     */
    private final String _tag;
    /** Enables or disables a given log category (disabled logging categories are not output). */
    private boolean _isEnabled = true;

    /**
     * Returns whether this log category is currently enabled. If this method returns {@code false}, logging for tasks
     * associated with this log category are disabled (i.e., output for that task is turned off).
     *
     * @return {@code true} if this log category is enabled (i.e., the logging does occur); {@code false} otherwise (i.e.,
     *         the logging is disabled)
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * Returns the tag associated with this log category.
     *
     * @return
     *         the tag for this category
     */
    public String getTag() {
        return _tag;
    }

    /**
     * Creates a log category for the specified value.
     *
     * @param tag
     *            the tag to associate with the logging category
     */
    private DpsLogCategory(String tag) {
        // A null tag is replaced so that the length check below cannot throw.
        if (null == tag) {
            tag = "INVALIDTAG";
        }
        // Log tags are limited to 23 characters
        String truncatedTag = tag.length() > 23 ? tag.substring(0, 23) : tag;
        _tag = truncatedTag;
    }

    /**
     * The field initializer and this(tag) run first and set _isEnabled to true. The assignment
     * below then overrides it.
     */
    private DpsLogCategory(String tag, boolean enabled) {
        this(tag);
        _isEnabled = enabled;
    }
}
