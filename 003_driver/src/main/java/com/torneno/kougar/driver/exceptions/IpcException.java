package com.torneno.kougar.driver.exceptions;

/**
 * Base class for IPC exceptions.
 */
public class IpcException extends KougarException {
    /**
     * Constructor without detail message.
     */
    IpcException() {
        super();
    }

    /**
     * Constructor with detail message.
     * @param msg the detail message.
     */
    IpcException(String msg) {
        super(msg);
    }

    /**
     * Constructor with detail message and cause.
     * @param msg the detail message.
     * @param cause the cause.
     */
    IpcException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor with cause.
     * @param cause the cause.
     */
    IpcException(Throwable cause) {
        super(cause);
    }
}
