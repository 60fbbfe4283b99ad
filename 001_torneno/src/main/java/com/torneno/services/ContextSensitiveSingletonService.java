package com.torneno.services;

import com.torneno.services.spring.ServiceContextProvider;

/**
 * Service providing access to context-sensitive instances of its target service. Implementations should pass calls to
 * the actual service to one of the target service instances corresponding to a specific service context.
 * 
 */
public interface ContextSensitiveSingletonService extends Service {

    String CONFIGURE_METHOD_NAME = "configureContextSensitiveSingletonService";

    void configureContextSensitiveSingletonService(ServiceContextProvider serviceContextProvider, AuthorizationInterceptorProvider interceptorProvider);

}
