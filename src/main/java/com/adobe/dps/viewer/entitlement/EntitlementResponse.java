package com.adobe.dps.viewer.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a response from the entitlement servers.
 */
public class EntitlementResponse {
    /** Device ticket for this user. */
    public String deviceTicket = null;
    /** Devices associated with this user. */
    public List<AssociatedDevice> associatedDevices = new ArrayList<>();

    /** Represents a device associated with this user. */
    public static class AssociatedDevice {
        /** Device Id. */
        public String id = null;
        /** The auth token for this device. */
        public String authToken = null;
    }
}
