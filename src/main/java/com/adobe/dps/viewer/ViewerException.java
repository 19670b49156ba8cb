/*
 * Checked base exception for viewer errors that carries a ViewerExceptionCode and appends it to
 * the message, so "Load failed" with code C becomes "Load failed (Code C)".
 */
package com.adobe.dps.viewer;

public abstract class ViewerException extends Exception {
    private final ViewerExceptionCode _errorCode;
    private static final long serialVersionUID = 1L;

    /**
     * This field is public and mutable, and only the constructor that takes temp sets it; the
     * other constructors leave it false.
     */
    public boolean temporary = false;

    public ViewerException(ViewerExceptionCode errorCode, String msg) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
     }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause) {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean temp) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = temp;
  }

    /**
     * Get the viewer exception error code.
     *
     * @return The viewer exception error code.
     */
    public ViewerExceptionCode getErrorCode() { return _errorCode; }
}
