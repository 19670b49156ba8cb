/*
 * Exception for a failed distribution request that keeps the requested URL and HTTP response code
 * and turns its error code into a localized message for users.
 */
package com.adobe.dps.viewer.operation.exceptions;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerException;
import com.adobe.dps.viewer.ViewerExceptionCode;

/**
 * DistributionException is thrown when an HTTP operation fails in a network
 * operation. It carries the requested URL and the HTTP response code.
 */
public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final String _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode errcode, String msg, Throwable cause, String url, int responseCode)
    {
        // The message is built by appending straight onto msg with no separator, and a null url
        // shows as "Unknown": msg "Fetch failed. ", url null and code 404 give "Fetch failed. URL:
        // Unknown, ResponseCode: 404".
        super(errcode, msg + "URL: " + (url != null ? url : "Unknown") + ", ResponseCode: " + responseCode, cause);
        // The field keeps url exactly as passed, so getUrl can return null even though the message
        // shows "Unknown".
        _url = url;
        _responseCode = responseCode;
    }

    public String getUrl()
    {
        return _url;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    public String getUserFacingErrorMessage()
    {
        String errorMessage;
        ViewerExceptionCode errorCode = getErrorCode();

        switch (errorCode)
        {
        case NOT_FOUND:
            errorMessage = MainApplication.getResourceString(R.string.content_not_found);
            break;
        case BAD_RESPONSE:
            errorMessage = MainApplication.getResourceString(R.string.download_failed);
            break;
        case INVALID_TICKET:
            errorMessage = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
            break;
        // Every error code not listed above falls back to the issue-list update error string.
        default:
            errorMessage = MainApplication.getResourceString(R.string.update_error_issue_list);
            break;
        }

        return errorMessage;
    }
}
