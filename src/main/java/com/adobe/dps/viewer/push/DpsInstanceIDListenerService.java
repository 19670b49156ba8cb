/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so the new token
 * is registered.
 */
package com.adobe.dps.viewer.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class DpsInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
