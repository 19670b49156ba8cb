/*
 * Holds a sign-in result: the HTTP status, or -1 when none was read, and the access token, or
 * null.
 */
package com.adobe.dps.viewer.entitlement;

/**
 * @hide
 */
public class DirectEntitlementResponse
{
    public int httpResponseCode = -1;
    public String token = null;
}
