/*
 * Declares a factory that builds a method interceptor for authorization checks.
 */
package com.torneno.services;

import org.aopalliance.intercept.MethodInterceptor;

public interface AuthorizationInterceptorProvider {
    MethodInterceptor getAuthorizationInterceptor(final String authConstantName, final Class<?> authEntityClass);
}
