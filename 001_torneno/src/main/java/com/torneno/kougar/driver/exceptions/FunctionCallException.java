/*
 * Exception in the KougarException hierarchy whose four constructors pass message and cause
 * straight to the superclass.
 */
package com.torneno.kougar.driver.exceptions;


public class FunctionCallException extends KougarException {

  public FunctionCallException() {
    super();
  }

  public FunctionCallException(final String msg) {
    super(msg);
  }

  public FunctionCallException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  public FunctionCallException(final Throwable cause) {
    super(cause);
  }
}
