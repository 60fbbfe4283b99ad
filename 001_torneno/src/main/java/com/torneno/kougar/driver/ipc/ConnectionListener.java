/*
 * Callback interface in which each method receives the IpcConnection concerned; get may raise
 * SignalException, and exception receives a KougarException.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.appian.komodo.api.exceptions.SignalException;

public interface ConnectionListener {

  public void set(IpcConnection connection, Object arg);

  public Object get(IpcConnection connection, Object arg) throws SignalException;

  public void closed(IpcConnection connection);

  public void exception(IpcConnection connection, KougarException e);
}
