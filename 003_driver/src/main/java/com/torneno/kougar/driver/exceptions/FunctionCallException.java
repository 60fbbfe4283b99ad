package com.torneno.kougar.driver.exceptions;

/**
 * Internal exception thrown when a function call fails.
 */
public class FunctionCallException extends KougarException {

    /**
     * Constructor.
     */
    public FunctionCallException() {  }

    /**
     * Constructor with supplied String message.
     * @param msg the error message.
     */
    public FunctionCallException(String msg) {
        super(msg);
    }

    /**
     * Constructor with supplied String message and cause.
     * @param msg the error message.
     * @param cause the throwable cause.
     */
    public FunctionCallException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor with supplied cause.
     * @param cause the throwable cause.
     */
    public FunctionCallException(Throwable cause) {
        super(cause);
    }
}
