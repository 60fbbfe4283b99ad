/*
 * KougarException subtype whose four constructors forward message and cause unchanged to the
 * superclass.
 */
package com.torneno.kougar.driver.exceptions;


public class SafeRetryException extends KougarException {

  public SafeRetryException() {
    super();
  }

  public SafeRetryException(final String msg) {
    super(msg);
  }

  public SafeRetryException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  public SafeRetryException(final Throwable cause) {
    super(cause);
  }
}
