/*
 * Extends the framework service exception so that, after setRequest records the reflective Method
 * and its arguments, getMessage adds the method name, the argument list and the declaring class to
 * the base message. Until setRequest is called, method stays null and the base message is returned
 * with an empty string added.
 */
package com.torneno.services.exceptions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

 /**
 * Runtime exception for use with services, based on the {@link com.torneno.asl3.servicefw.connect.ServiceException} class.
 * Appends information about the request that caused it to the message once that request is set.
 */
public class ServiceException extends com.torneno.asl3.servicefw.connect.ServiceException {
  private Method method;
  private List params;

  public ServiceException() {
    super();
  }

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceException(Throwable cause) {
    super(cause);
  }

  /**
   * Sets the request that generated this Exception, so that the request information is included in the message.
   */
  @Override
  public void setRequest(Method method, Object[] params) {
    this.method = method;
    // Arrays.asList gives a list view backed by the caller's array, so its toString prints the
    // elements in brackets, e.g. "[a, 1]", and later changes to that array show up in the message.
    this.params = Arrays.asList(params);
  }

  /**
   * Returns the request information appended to the message, or an empty string if no request was set.
   */
  @Override
  protected String getCustomMessage() {
    // method is null because setRequest wasn't called
    // don't append a blank or meaningless custom message
    return method == null ? "" : " while processing <" + method.getName() + params + "> in <" + method.getDeclaringClass() + ">: ";
  }
}
