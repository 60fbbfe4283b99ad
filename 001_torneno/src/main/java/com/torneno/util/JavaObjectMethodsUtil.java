/*
 * Recognises the methods of java.lang.Object, also where an interface or class redeclares them.
 */
package com.torneno.util;

import java.lang.reflect.Method;

public final class JavaObjectMethodsUtil {

  private JavaObjectMethodsUtil() {
  }

  public static boolean isJavaObjectMethod(Method method) {
    if (method.getDeclaringClass() == Object.class) {
      return true;
    }
    try {
      Object.class.getMethod(method.getName(), method.getParameterTypes());
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
