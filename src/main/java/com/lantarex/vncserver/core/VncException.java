/*
 * Checked exception that carries a numeric error code alongside an optional message and cause.
 * When no message is given but a cause is, the cause's message is used instead. getMessage always
 * appends the code, so code 44 with message "x" reads "x (Code 44)", and with no message it reads
 * "Code 44".
 */
package com.lantarex.vncserver.core;

public class VncException extends Exception {
    public static final long serialVersionUID = 1L;

    public int errorCode;
    public Exception cause;

    public VncException(int errorCode) {
        this.errorCode = errorCode;
    }

    public VncException(int errorCode, String message) {
        this(errorCode, message, (Exception) null);
    }

    public VncException(int errorCode, Exception cause) {
        this(errorCode, (String)null, cause);
    }

    public VncException(int errorCode, Throwable cause) {
        this(errorCode, (String) null, cause);
    }

    public VncException(int errorCode, String message, Exception cause) {
        super((message == null && cause != null) ? cause.getMessage() : message, cause);
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * Unlike the Exception overload, this one leaves the public cause field null; the cause is
     * then reachable only through getCause().
     */
    public VncException(int errorCode, String message, Throwable cause) {
        super((message == null && cause != null) ? cause.getMessage() : message, cause);
        this.errorCode = errorCode;
        this.cause = null;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();

        if (message == null)
            return "Code " + errorCode;
        else
            return message + " (Code " + errorCode + ")";
    }
}
