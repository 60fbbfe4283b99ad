/*
 * Hands out one ServiceContext fixed at construction: every get() returns that same instance, and
 * toString delegates to it. The constructor rejects null, so neither get nor toString can meet a
 * null context.
 */
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Simple implementation of {@link ServiceContextProvider} which provides a {@link ServiceContext} instance from a static value.
 */
public class ServiceContextProviderStaticImpl implements ServiceContextProvider {

  private final ServiceContext serviceContext;
  
  public ServiceContextProviderStaticImpl(ServiceContext serviceContext) {
    if (serviceContext == null) {
      throw new NullPointerException("ServiceContext arg cannot be null");
    }
    this.serviceContext = serviceContext;
  }

  @Override
  public ServiceContext get() {
    return serviceContext;
  }
  
  @Override
  public String toString() {
    return serviceContext.toString();
  }

}
