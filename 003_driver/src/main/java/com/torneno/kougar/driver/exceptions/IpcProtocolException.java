package com.torneno.kougar.driver.exceptions;

/**
 * Protocol error.
 */
public class IpcProtocolException extends IpcException {
    /**
     * Constructor.
     */
    IpcProtocolException()  {
        super();
    }

    /**
     * Constructor.
     *
     * @param message error message.
     */
    IpcProtocolException(String message) {
        super(message);
    }
}
