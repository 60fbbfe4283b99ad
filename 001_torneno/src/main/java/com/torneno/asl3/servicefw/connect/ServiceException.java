/*
 * Runtime exception that can also carry the reflected method and argument list of a failed service
 * call, and adds them to its message. Callers build it like any exception and may then call
 * setRequest; getMessage joins the base message with the text from getCustomMessage.
 */
package com.torneno.asl3.servicefw.connect;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Service Exception that helps by keeping the method and parameters of the original request.
 */
public class ServiceException
    extends RuntimeException
{
  private Method method;
  @SuppressWarnings("rawtypes")
  private List params;

  /** Constructor */
  public ServiceException()
  {
    super();
  }

  /**
   * Constructor.
   * 
   * @param msg Exception message
   */
  public ServiceException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor.
   * 
   * @param msg Exception message
   * @param cause Cause
   */
  public ServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Constructor.
   * 
   * @param cause Cause
   */
  public ServiceException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Sets the service request.
   * 
   * @param method Method being invoked
   * @param params Parameters for the invocation
   */
  public void setRequest(Method method, Object[] params)
  {
    this.method = method;
    // Arrays.asList wraps the caller's array without copying it, so later changes to that array
    // show up in the message; a null array throws NullPointerException here.
    this.params = Arrays.asList(params);
  }

  /**
   * returns the error message.
   */
  public String getMessage()
  {
    // With no request set the custom part is empty, so the plain message is returned; a null base
    // message shows as the text null.
    return super.getMessage() + getCustomMessage();
  }

  /**
   * Indicates what went wrong with the service exception.
   * This message includes the method invocation.
   * 
   * @return Custom message
   */
  protected String getCustomMessage()
  {
    // The list prints in square brackets, so method foo with arguments 1 and 2 gives " while
    // processing <foo[1, 2]> in <class ...>: "; Class.toString adds the "class " or "interface "
    // prefix.
    return method == null ? "" : " while processing <" + method.getName() + params + "> in <" + method.getDeclaringClass() + ">: ";
  }

}
