package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Provides an administrator {@link ServiceContext}.
 */
public interface AdministratorServiceContextProvider {

  /**
  * Acquires an administrator Service Context.
  *
  * @return {@link ServiceContext}
  **/
  ServiceContext get();

}
