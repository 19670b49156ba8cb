/*
 * Stand-in for com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager of the sign-in SDK (the
 * library itself can't be had): the app-facing sign-in and sign-out. The stand-in shows no sign-in
 * screen: login signs in the account of its data file at once (see AdobeAuthManager).
 */
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public final class AdobeUXAuthManager {
    private static final AdobeUXAuthManager SHARED = new AdobeUXAuthManager();

    private AdobeUXAuthManager() {
    }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return SHARED;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login(launcher.getActivity());
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
