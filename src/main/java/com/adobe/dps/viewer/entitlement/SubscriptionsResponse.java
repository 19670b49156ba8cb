/*
 * Adds the subscription state, stored as the raw JSON text of its node.
 */
package com.adobe.dps.viewer.entitlement;

public class SubscriptionsResponse extends EntitlementResponse {

    public String subscriptionState = null;
}
