/*
 * Checked exception that can carry an error code next to its message. Constructors without a code
 * leave it null.
 */
package com.tellelio.core.exception;

public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private String errorCode;

    public BaseException() {
        super();
    }

    public BaseException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * The first String is the error code and the second is the message. Contrast the (String,
     * Throwable) form, whose String is the message.
     */
    public BaseException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public BaseException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BaseException(String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
    }

    public BaseException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
