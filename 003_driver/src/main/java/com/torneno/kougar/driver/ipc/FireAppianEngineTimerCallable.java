/*
 * Wraps one request so an executor can run it: call sends the RequestCall over the connection with
 * "GENERAL" and true.
 */
package com.torneno.kougar.driver.ipc;

import java.util.concurrent.Callable;

public class FireAppianEngineTimerCallable implements Callable<Object> {
  private final IpcConnection ipcConnection;
  private final RequestCall requestCall;
  
  public FireAppianEngineTimerCallable(IpcConnection ipcConnection, RequestCall requestCall) {
    this.ipcConnection = ipcConnection;
    this.requestCall = requestCall;
  }
  @Override
  public Object call() throws Exception {
    Object[] incomingKomodoMessage = ipcConnection.call(requestCall, "GENERAL", true);
    // Keeps only element 0 of the response array and drops the other response fields.
    return KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(incomingKomodoMessage);
  }
}
