/*
 * Unchecked base exception whose getMessage appends text from getCustomMessage, an empty hook that
 * subclasses may override.
 */
package com.torneno.kougar.driver.exceptions;

public class KougarException extends RuntimeException {

    public KougarException() {
        super();
    }

    public KougarException(String message) {
        super(message);
    }

    public KougarException(String message, Throwable cause) {
        super(message, cause);
    }

    public KougarException(Throwable cause) {
        super(cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        String custom = getCustomMessage();
        // Base "x" with custom "" gives "x"; base null with custom "" gives null; base null with
        // custom " y" gives " y". The custom text must be non-null when the base message is null.
        return super.getMessage() == null ? (custom.isEmpty() ? null : custom) : super.getMessage() + custom;
    }

    /**
     * @return String representing custom message
     */
    protected String getCustomMessage() {
        return "";
    }
}
