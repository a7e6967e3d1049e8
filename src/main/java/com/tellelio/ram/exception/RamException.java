/*
 * Defines an exception for the ram package whose six constructors each pass their arguments
 * unchanged to the matching BaseException constructor.
 */
package com.tellelio.ram.exception;

import com.tellelio.core.exception.BaseException;

public class RamException extends BaseException {
    /**
     * Serialization version that Java checks when reading back a serialized instance of this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public RamException() {
        super();
    }

    public RamException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * The error code comes before the message, and both are Strings, so swapped arguments still
     * compile.
     */
    public RamException(String errorCode, String errorMessage) {

        super(errorCode, errorMessage);
    }

    public RamException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public RamException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
    }

    public RamException(Throwable cause) {
        super(cause);
    }
}
