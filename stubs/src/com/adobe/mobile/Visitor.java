/*
 * Stand-in for com.adobe.mobile.Visitor of the analytics SDK (the library itself can't be had): the
 * Marketing Cloud visitor id.
 */
package com.adobe.mobile;

public final class Visitor {
    private Visitor() {
    }

    /**
     * The Marketing Cloud id of this install: made once, kept in the SDK's store, null until
     * Config.setContext has given the SDK a context.
     */
    public static String getMarketingCloudId() {
        return MobileState.getMarketingCloudId();
    }
}
