/*
 * Holds the entitlement descriptors from a details reply; the list starts out empty rather than
 * null.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 */
@SuppressWarnings("serial")
public class EntitlementDetailsResponse extends EntitlementResponse
{
    public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
