package com.adobe.dps.viewer.operation.exceptions;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerException;
import com.adobe.dps.viewer.ViewerExceptionCode;

/**
 * The user-facing message depends only on the error code. The message passed to the constructor
 * never reaches the user.
 */
public class ModelObjectException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * Base exception class for exceptions occurring in Model Objects implementations
     * 
     * @param errorCode
     *            One of the predefined {@link ViewerException} errors codes.
     * @param message
     *            A string describing the error condition. <code>null</code> is allowed.
     * @param cause
     *            An Exception or Error causing the operation to fail. <code>null</code> is allowed.
     */
    public ModelObjectException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * Returns a user facing message describing the exception.
     * 
     * @return String containing message.
     */
    public String getUserFacingErrorMessage()
    {
        String errorMessage;
        ViewerExceptionCode errorCode = getErrorCode();
    
        // Only SEARCH_COLLECTION_NO_RESULTS maps to a localized resource string. Any other code
        // returns a fixed English text that is not localized.
        switch (errorCode)
        {
        case SEARCH_COLLECTION_NO_RESULTS:
            errorMessage = MainApplication.getResourceString(R.string.no_results_found);
            break;
        default:
            errorMessage = "Unknown Model Object Exception";
            break;
        }
    
        return errorMessage;
    }
}
