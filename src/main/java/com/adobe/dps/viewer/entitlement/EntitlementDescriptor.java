/*
 * Plain data holder for one entitlement's values before they are copied into an Entitlement; every
 * field starts as null or zero.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.List;

/**
 * Describes an individual entitlement range.
 * 
 * @hide
 */
public class EntitlementDescriptor
{
    public String productId = null;

    public List<String> sources = null;

    public String subscriberId = null;

    public String subscriberType = null;

    public long duration = 0;

    public long timeStamp = 0;

    public String accessTicket = null;

    public String signature = null;

    public String signingKeyId = null;
}
