package com.torneno.kougar.driver.exceptions;

import java.io.IOException;

/**
 * Adapted the IOException as part of the IpcException hierarchy.
 */
public class TcpException extends IpcException {
    private IOException ioe;

    /**
     * Constructor with detail message and cause.
     * @param msg detail message.
     * @param e adapted IOException cause.
     */
    public TcpException(String msg, IOException e) {
        super(msg, e);
        ioe = e;
    }

    /**
     * Constructor with cause.
     * @param e the cause.
     */
    public TcpException(IOException e) {
        super(e);
        ioe = e;
    }

    /**
     * Gets the IOException.
     * @return the IOException.
     */
    public IOException getIOException() {
        return ioe;
    }
}
