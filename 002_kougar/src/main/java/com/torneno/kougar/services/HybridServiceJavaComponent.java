package com.torneno.kougar.services;

import com.torneno.services.Service;

/**
 * Interface implemented by java components of hybrid services 
 * (such that the Kougar server can supply access to the underlying implementation
 * kougar service).
 */
public interface HybridServiceJavaComponent<T extends Service>
{
  /**
   * Supply access to the underlying implementation kougar service.
   */
  public void setKougarService(T kougarService);
}
