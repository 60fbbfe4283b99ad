/*
 * Holds an exception class name and message. It resolves the name to a Throwable class only on the
 * first getExceptionClass call and caches the result. Resolution is synchronized, so concurrent
 * callers load the class once. A missing class or a non-Throwable class is logged and rethrown as
 * RuntimeException. Nothing is cached on failure, so each later call tries again.
 */
package com.torneno.kougar.driver;

import com.torneno.util.ClassLoaderUtils;

import org.apache.log4j.Logger;

public class ThrowableDescriptor {
    private static final Logger LOG = Logger.getLogger(ThrowableDescriptor.class);
    private final String exceptionMessage;
    private final String exceptionClassName;
    /**
     * Stays null until a resolution succeeds.
     */
    private Class<Throwable> exceptionClass;

    public ThrowableDescriptor(String exceptionClassName, String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
        this.exceptionClassName = exceptionClassName;
    }

    @SuppressWarnings("unchecked")
    public synchronized Class<Throwable> getExceptionClass() {
        if (exceptionClass == null) {
            Class<?> clazz;
            try {
                clazz = ClassLoaderUtils.loadClassFromClasspath(exceptionClassName);
                // This check is what makes the unchecked cast below hold.
                if (!Throwable.class.isAssignableFrom(clazz)) {
                    String message = clazz + " is not a " + Throwable.class.getName();
                    LOG.error(message);
                    throw new RuntimeException(message);
                }
                exceptionClass = (Class<Throwable>) clazz;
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
}
