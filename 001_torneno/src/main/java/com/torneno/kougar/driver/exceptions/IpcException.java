/*
 * KougarException subtype whose constructors are package-private, so only code in this exceptions
 * package can create one.
 */
package com.torneno.kougar.driver.exceptions;


public class IpcException extends KougarException {
  IpcException() {
    super();
  }

  IpcException(final String msg) {
    super(msg);
  }

  IpcException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  IpcException(final Throwable cause) {
    super(cause);
  }
}
