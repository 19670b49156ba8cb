package com.adobe.dps.viewer.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * {@link Exception} class to enclose an {@link UnknownHostException} for logging. Its stack trace is the one of the
 * enclosed exception, and it reports no cause.
 * <p>
 * Package-level visibility
 */
class DpsUnknownHostException extends Exception {
    /** Original {@link UnknownHostException} to enclose. */
    private final UnknownHostException _exception;

    /**
     * Creates an instance of {@link DpsUnknownHostException}.
     *
     * @param exception
     *            the original {@link UnknownHostException} to enclose
     */
    public DpsUnknownHostException(final UnknownHostException exception) {
        // The message becomes the enclosed exception's toString(). The cause stored here is hidden
        // by getCause().
        super(exception);
        _exception = exception;
    }

    /**
     * Prints the stack trace of the original {@link UnknownHostException}.
     *
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(final PrintWriter s) {
        // Android's Log formats stack traces through a PrintWriter. The PrintStream overload is
        // not overridden and prints this wrapper's own trace.
        _exception.printStackTrace(s);
    }

    /**
     * Returns {@code null} so that the enclosed exception is not reported as a cause.
     *
     * @see java.lang.Throwable#getCause()
     */
    @Override
    public Throwable getCause() {
        // A null cause keeps Android's Log from finding the UnknownHostException in the chain,
        // since that would drop the whole trace.
        return null;
    }
}
