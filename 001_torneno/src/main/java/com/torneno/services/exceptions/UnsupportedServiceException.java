/*
 * Signals that a service Class is not supported, keeping that Class when it is given and putting
 * it into the message, e.g. "requested service: " plus the class. The String-only constructor
 * leaves requestedService null.
 */
package com.torneno.services.exceptions;

/**
 * Exception to be used when a requested service is not supported.
 */
public class UnsupportedServiceException extends ServiceException {
  private Class requestedService;

  public UnsupportedServiceException(Class requestedService) {
    super("requested service: " + requestedService);
    this.requestedService = requestedService;
  }

  public UnsupportedServiceException(String message) {
    super(message);
  }

  public UnsupportedServiceException(String message, Class requestedService) {
    // Joins the caller's text and the class with " - ", so both stay visible in the message.
    super(message + " - "  + requestedService);
    this.requestedService = requestedService;
  }

  Class getRequestedService() {
    return requestedService;
  }
}
