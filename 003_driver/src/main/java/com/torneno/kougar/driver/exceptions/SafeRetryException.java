/*
 * Unchecked KougarException with the four usual constructor forms; it adds no state, so only its
 * type sets it apart.
 */
package com.torneno.kougar.driver.exceptions;

public class SafeRetryException extends KougarException {
    public SafeRetryException() {
        super();
    }

    public SafeRetryException(String message) {
        super(message);
    }

    public SafeRetryException(String message, Throwable cause) {
        super(message, cause);
    }

    public SafeRetryException(Throwable cause) {
        super(cause);
    }
}
