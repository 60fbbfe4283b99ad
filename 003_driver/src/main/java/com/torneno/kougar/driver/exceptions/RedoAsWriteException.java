/*
 * Unchecked KougarException built from a message only.
 */
package com.torneno.kougar.driver.exceptions;

public class RedoAsWriteException extends KougarException {
    public RedoAsWriteException(String msg) {
        super(msg);
    }
}
