package com.adobe.dps.viewer.entitlement;

/**
 * Both fields are required after parsing; an empty value is rejected like null.
 */
public class RegisterDeviceResponse {
    /** Id of this device. */
    public String deviceId = null;

    /** Device ticket for this device. */
    public String deviceTicket = null;
}
