package com.torneno.services;

import com.appian.komodo.api.EngineCredentials;
import com.torneno.kougar.services.ServiceConnection;

/**
 * Service context for Kougar, the transport and object marshalling system used in inter-process communication.
 */
public interface KougarServiceContext extends ServiceContext {

    /**
     * Returns the engine credentials for the given service connection.
     *
     * @param engineConnection
     * @return Engine credentials
     * @throws Exception
     */
    public EngineCredentials getEngineCredentials(ServiceConnection engineConnection) throws Exception;
}
