/*
 * Describes an exception by class name and message, and loads the class from the classpath the
 * first time it is asked for. getExceptionClass is synchronized, so the cached Class is loaded and
 * checked once. It throws RuntimeException if the name cannot be loaded or names a type that is
 * not a Throwable.
 */
package com.torneno.kougar.driver;

import com.torneno.util.ClassLoaderUtils;

import java.util.Objects;

import org.apache.log4j.Logger;

public class ThrowableDescriptor {

  private static final Logger LOG = Logger.getLogger(ThrowableDescriptor.class);
  private final String exceptionMessage;
  private final String exceptionClassName;
  private Class<Throwable> exceptionClass;

  public ThrowableDescriptor(String exceptionClassName, String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
    this.exceptionClassName = exceptionClassName;
  }

  public synchronized Class<Throwable> getExceptionClass() {
    // The class is cached only on success; a failed load throws again on the next call.
    if (exceptionClass == null) {
      try {
        Class<?> clazz = ClassLoaderUtils.loadClassFromClasspath(exceptionClassName);
        // Rejects types such as java.lang.String that cannot be cast to Throwable.
        if (!Throwable.class.isAssignableFrom(clazz)) {
          String message = clazz + " is not a " + Throwable.class.getName();
          LOG.error(message);
          throw new RuntimeException(message);
        }
        @SuppressWarnings("unchecked")
        Class<Throwable> clazzThr = (Class<Throwable>) clazz;
        exceptionClass = clazzThr;
      } catch (ClassNotFoundException e) {
        String message = exceptionClassName + " cannot be loaded.";
        LOG.error(message, e);
        throw new RuntimeException(message, e);
      }
    }
    return exceptionClass;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public String getExceptionClassName() {
    return exceptionClassName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ThrowableDescriptor that = (ThrowableDescriptor) o;
    // exceptionClass is part of equality, so two descriptors are equal only if both have loaded
    // the same class or neither has loaded one yet.
    return Objects.equals(exceptionMessage, that.exceptionMessage) && Objects.equals(exceptionClassName, that.exceptionClassName) &&
      Objects.equals(exceptionClass, that.exceptionClass);
  }

  @Override
  public int hashCode() {
    return Objects.hash(exceptionMessage, exceptionClassName, exceptionClass);
  }
}
