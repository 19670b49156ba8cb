/*
 * Lists the test flags that the test service and the settings screen show, each paired with the
 * preferences key that stores its boolean.
 */
package com.adobe.dps.viewer.placeholder;

enum TestSetting {
    FILL_SCREEN                 ("EnableArticleFillScreen"),
    SKIP_COLLECTION_BROWSE_PAGE ("SkipCollectionBrowsePage"),
    ENABLE_PEEKABOO_VIEW        ("EnablePeekabooView"),
    ENABLE_EXPLICIT_DOWNLOAD    ("EnableExplicitDownload"),
    DISABLE_CARD_PREFETCH       ("DisableCardPrefetch"),
    ENABLE_EXTENSIBILITY        ("EnableExtensibility"),
    ENABLE_PDF_RENDER_TIMER     ("EnablePdfRenderTimer"),
    ENABLE_PDF_HYPERLINK_OUTLINER("EnablePdfHyperlinkOutliner"),
    AUTO_APPLY_UPDATE           ("AutoApplyUpdate"),
    ENABLE_ANALYTICS_LOGGING    ("EnableAnalyticsLogging"),
    SIMULATE_LOW_MEMORY_CONDITION("SimulateLowMemoryCondition"),
    SHOW_BROWSE_ENTITY_VERSION("ShowBrowseEntityVersion"),
    DISABLE_EDGE_AUTH_TOKENS("DisableEdgeAuthTokens");


    /**
     * Preference key for the flag. As a field it does not replace Enum.name(), so toString still
     * returns the constant name.
     */
    public final String name;

    TestSetting(String name)
    {
       this.name = name;
    }
}
