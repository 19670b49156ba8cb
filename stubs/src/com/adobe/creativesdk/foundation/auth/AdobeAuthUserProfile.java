/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile of the sign-in SDK (the
 * library itself can't be had): the signed-in account's id, name and e-mail.
 */
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
