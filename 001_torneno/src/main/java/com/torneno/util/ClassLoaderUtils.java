/*
 * Loads classes and resources through the thread's context class loader, or this class's loader when
 * the thread has none. Resource names may start with "/", as the project's XSD locations do.
 */
package com.torneno.util;

import java.io.InputStream;
import java.net.URL;

public final class ClassLoaderUtils {

  private ClassLoaderUtils() {
  }

  public static ClassLoader getClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : ClassLoaderUtils.class.getClassLoader();
  }

  public static Class<?> loadClassFromClasspath(String className) throws ClassNotFoundException {
    return Class.forName(className, true, getClassLoader());
  }

  /** @return the resource's stream, or null when it is not found */
  public static InputStream loadResourceFromClasspath(String name) {
    return getClassLoader().getResourceAsStream(stripLeadingSlash(name));
  }

  /** @return the resource's URL, or null when it is not found */
  public static URL getResourceUrlFromClasspath(String name) {
    return getClassLoader().getResource(stripLeadingSlash(name));
  }

  private static String stripLeadingSlash(String name) {
    return name.startsWith("/") ? name.substring(1) : name;
  }
}
