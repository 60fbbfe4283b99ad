package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Provides the current {@link ServiceContext}.
 */
public interface ServiceContextProvider {

  ServiceContext get();

}
