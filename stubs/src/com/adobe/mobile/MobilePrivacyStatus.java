/*
 * Stand-in for com.adobe.mobile.MobilePrivacyStatus of the analytics SDK (the library itself can't be
 * had): the privacy status the app reads and sets through Config.
 */
package com.adobe.mobile;

public enum MobilePrivacyStatus {
    /** Hits are sent. */
    MOBILE_PRIVACY_STATUS_OPT_IN,
    /** Hits are dropped, and the ones held so far are discarded. */
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    /** Hits are held until the status becomes opt-in (sent) or opt-out (discarded). */
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
