package com.torneno.kougar.driver.ipc;

/**
 * Intercepts and possibly replaces the komodo message and response.
 */
public interface KomodoFilter {

    public static final int UPDATED_FALSE = 0;
    public static final int UPDATED_TRUE = 1;

    public static final int KOMODO_API_RETRY_NONE = 0;

    Object[] request(IpcConnection connection, Object[] message);

    Object[] response(IpcConnection connection, Object[] message, Object[] response);
}
