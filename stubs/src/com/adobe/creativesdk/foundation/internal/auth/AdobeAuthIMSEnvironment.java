/*
 * Stand-in for com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment of the sign-in
 * SDK (the library itself can't be had): the identity service environment.
 */
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentStageUS
}
