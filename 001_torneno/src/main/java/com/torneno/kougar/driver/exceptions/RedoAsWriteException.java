package com.torneno.kougar.driver.exceptions;


/**
 * Special KougarException that engine code should throw if it needs to indicate that the client
 * should redo the call that had previously been made as a read as a write.
 */
public class RedoAsWriteException extends KougarException {

    public RedoAsWriteException(final String functionName) {
        super(functionName);
    }
}
