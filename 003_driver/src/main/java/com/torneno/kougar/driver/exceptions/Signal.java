package com.torneno.kougar.driver.exceptions;

/**
 * Signal exception carrying a non-empty signal message.
 */
public class Signal extends KougarException {

    /**
     * Constructor.
     * @param msg the error message.
     */
    public Signal(String msg) {
        super(msg);
        if ("".equals(msg)) {
            throw new IllegalArgumentException();
        }
    }
}
