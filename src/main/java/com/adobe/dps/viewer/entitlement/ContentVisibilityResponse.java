/*
 * Carries a visibility flag per string key, along with a timestamp, a duration and a hash; the map
 * stays null until it is assigned.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.HashMap;

/**
 * @hide
 */
@SuppressWarnings("serial")
public class ContentVisibilityResponse extends EntitlementResponse
{
    public long timestamp = 0;
    public long duration = -1;
    public String hash = null;
    public HashMap<String, Boolean> contentVisibilityMap = null;
}
