package com.torneno.kougar.mapper.returns;

public interface KTrackedChangesListener
{

  /**
   *
   * @param txn changes that have been reported by a user defined arguments
   * @param methodReturn the value to be returned by the method call (user code that broadcasts is responsible for calling)
   * @throws Exception
   */
  void onTrackedChange(KTxnMetadata[] txn, Object methodReturn)
    throws Exception;

}
