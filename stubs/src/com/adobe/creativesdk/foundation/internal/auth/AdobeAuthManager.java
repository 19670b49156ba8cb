/*
 * Stand-in for com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager of the sign-in SDK
 * (the library itself can't be had): the sign-in state, sign-in and sign-out. Sign-in takes the
 * account of the stand-in's data file (see AdobeAuthIdentityManagementService) without a sign-in
 * screen; status changes reach the registered status callbacks (the session helpers) and sign-out
 * reaches the logout observers, both posted to the main thread as the SDK's answers would be.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public final class AdobeAuthManager {
    private static final AdobeAuthManager SHARED = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutObservers = new ArrayList<>();
    private final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> _statusCallbacks = new ArrayList<>();

    private AdobeAuthManager() {
    }

    public static AdobeAuthManager sharedAuthManager() {
        return SHARED;
    }

    public boolean isAuthenticated() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken() != null;
    }

    /**
     * The signed-in account's profile, or null when signed out.
     */
    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getUserProfile();
    }

    public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver observer) {
        if (observer != null && !_logoutObservers.contains(observer)) {
            _logoutObservers.add(observer);
        }
    }

    public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver observer) {
        _logoutObservers.remove(observer);
    }

    public synchronized void registerStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        if (callback != null && !_statusCallbacks.contains(callback)) {
            _statusCallbacks.add(callback);
        }
    }

    public synchronized void unregisterStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        _statusCallbacks.remove(callback);
    }

    /**
     * Signs in and reports AdobeAuthLoggedIn, or AdobeAuthLoginAttemptFailed with the reason.
     */
    public void login(Context context) {
        try {
            AdobeAuthIdentityManagementService.getSharedInstance().signIn(context);
            postStatus(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
        } catch (AdobeAuthException e) {
            postStatus(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed, e);
        }
    }

    /**
     * Signs out, tells the logout observers and reports AdobeAuthLoggedOut.
     */
    public void logout() {
        AdobeAuthIdentityManagementService.getSharedInstance().signOut();
        final List<IAdobeAuthLogoutObserver> observers;
        synchronized (this) {
            observers = new ArrayList<>(_logoutObservers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IAdobeAuthLogoutObserver observer : observers) {
                    observer.onSuccess();
                }
            }
        });
        postStatus(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    private void postStatus(final AdobeAuthSessionHelper.AdobeAuthStatus status, final AdobeAuthException exception) {
        final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(_statusCallbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : callbacks) {
                    callback.call(status, exception);
                }
            }
        });
    }
}
