/*
 * Exception for entitlement failures that can turn its error code into a localized message for
 * display. Only three codes have a message.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerException;
import com.adobe.dps.viewer.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode code, String message)
    {
        super(code, message);
    }

    public EntitlementException(ViewerExceptionCode code, String message, boolean isUserFacing)
    {
        super(code, message, isUserFacing);
    }

    /**
     * Returns null for any code other than the three handled below, so callers must check for null
     * before showing the message.
     */
    public String getUserFacingErrorMessage()
    {
        String result = null;

        switch (this.getErrorCode())
        {
        case INVALID_CREDENTIALS:
            // MainApplication.getResourceString looks up the localized text for the given resource
            // id.
            result = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
            break;

        case INVALID_PURCHASE:
            result = MainApplication.getResourceString(R.string.alert_invalid_purchase);
            break;

        case PROJECT_CONFIGURATION:
            result = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
            break;

        default:
            break;
        }

        return result;
    }
}
