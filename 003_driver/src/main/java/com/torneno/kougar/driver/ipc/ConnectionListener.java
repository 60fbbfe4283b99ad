/*
 * Callback interface keyed by IpcConnection: set and get pass an arbitrary data object, get may
 * abort by throwing Signal, and two more methods report closing and errors.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.exceptions.Signal;

public interface ConnectionListener {
    void set(IpcConnection connection, Object data);

    Object get(IpcConnection connection, Object data) throws Signal;

    /**
     * Handle a connection closed event
     */
    void closed(IpcConnection connection);

    /**
     * Handle exception
     */
    void exception(IpcConnection connection, KougarException ipcException);

}
