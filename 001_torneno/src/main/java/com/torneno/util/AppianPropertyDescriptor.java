/*
 * A bean property descriptor that keeps hard references to its read and write methods and its type,
 * taken once when it is built.
 */
package com.torneno.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class AppianPropertyDescriptor extends PropertyDescriptor {

  private final Method cachedReadMethod;
  private final Method cachedWriteMethod;
  private final Class<?> cachedPropertyType;

  public AppianPropertyDescriptor(PropertyDescriptor pd) throws IntrospectionException {
    super(pd.getName(), pd.getReadMethod(), pd.getWriteMethod());
    setBound(pd.isBound());
    setConstrained(pd.isConstrained());
    setPropertyEditorClass(pd.getPropertyEditorClass());
    cachedReadMethod = getReadMethod();
    cachedWriteMethod = getWriteMethod();
    cachedPropertyType = getPropertyType();
  }

  public Method getCachedReadMethod() {
    return cachedReadMethod;
  }

  public Method getCachedWriteMethod() {
    return cachedWriteMethod;
  }

  public Class<?> getCachedPropertyType() {
    return cachedPropertyType;
  }
}
