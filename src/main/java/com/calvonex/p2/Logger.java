package com.calvonex.p2;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Error reporting class.
 *
 */
public class Logger {
    /**
     * Log a message with an exception.
     *
     * @param message the detail message.
     * @param exception the exception to log.
     * @return a status object that wraps the message and the exception.
     */
    public static IStatus log(String message, Throwable exception) {
        // The status is built before logging so the caller gets back the very object that was
        // written to the log.
        Status status = makeStatus(message, exception);
        P2Plugin.log(status);
        return status;
    }

    /**
     * Make a status message with an exception.
     *
     * @param message the detail message.
     * @param exception the exception to wrap.
     * @return a status object that wraps the message and the exception.
     */
    public static Status makeStatus(String message, Throwable exception) {
        // Severity and code are both ERROR, so every status made here is an error, including
        // messages that begin with "Warning:".
        return new Status(IStatus.ERROR, P2Plugin.ID,
                IStatus.ERROR, message, exception);
    }

    /**
     * Log a message.
     *
     * @param message the detail message.
     * @return a status object that wraps the message.
     */
    public static IStatus log(String message) {
        // With a null exception the status carries only the message.
        return log(message, null);
    }
}
