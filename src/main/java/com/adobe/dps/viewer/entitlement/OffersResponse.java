/*
 * Adds offers, built from metadata and then merged with product entries, to the device fields.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse {

    public List<Offer> offers = new ArrayList<Offer>();


}
