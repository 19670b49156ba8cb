package com.adobe.dps.viewer.operation.exceptions;

import com.adobe.dps.viewer.ViewerException;
import com.adobe.dps.viewer.ViewerExceptionCode;

/**
 * There is no cause here: only the code and message reach the superclass, so the failure has no
 * chained cause.
 */
public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * OperationException is thrown when an Operation fails to initiate execution.
     * 
     * @param errorCode
     *            One of the predefined {@link ViewerException} errors codes.
     * @param message
     *            A string describing the error condition. <code>null</code> is allowed.
     */
    public OperationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

}
