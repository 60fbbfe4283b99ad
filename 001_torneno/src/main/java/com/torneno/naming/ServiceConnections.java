package com.torneno.naming;

import com.appian.komodo.client.EngineChannel;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.kougar.driver.EngineConnectionManager;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.mapper.Mapper;
import com.torneno.services.ReleasableService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.services.ServiceManagerConfigurator;
import com.torneno.services.exceptions.ServiceException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Wrapper that holds on to the connection manager and service manager of a client that wants to communicate with the
 * services cluster. The most recently initialized instance is accessible in a global static context.
 */
public final class ServiceConnections {

    private static final Logger LOG = Logger.getLogger(ServiceConnections.class);

    private static final long SMALL_WAIT_FOR_SERVER_MS = 100;

    private static final int PROGRESS_REPORT_INTERVAL_MS = 20000;

    private ConnectionManager connectionManager;

    private ServiceManager serviceManager;

    // Unique ID of this app server
    private String appServerId;

    private static ServiceConnections instance = null;

    private ServiceConnections(ConnectionManager connectionManager, ServiceManager serviceManager, String appServerId) {
        this.connectionManager = connectionManager;
        this.serviceManager = serviceManager;
        this.appServerId = appServerId;
    }

    /**
     * Creates the service manager and the shared instance.
     */
    private static ServiceConnections initialize(ConnectionManager connectionManager, String serviceConfig, String appServerId)
            throws SAXException, IOException, ClassNotFoundException {

        ServiceManager serviceManager = ServiceManagerConfigurator.create(serviceConfig, true, connectionManager);
        ServiceConnections.instance = new ServiceConnections(connectionManager, serviceManager, appServerId);
        return instance;
    }

    public static ServiceConnections initializeNewClient(ClientConfiguration clientConfiguration, String serviceConfig, EngineChannel.EngineResponseCallback engineCallDataInterceptor)
            throws SAXException, IOException, ClassNotFoundException {
        EngineConnectionManager connectionManager = new EngineConnectionManager(clientConfiguration, ImmutableList.of(engineCallDataInterceptor));
        connectionManager.start();
        return initialize(connectionManager, serviceConfig, clientConfiguration.getClientUUID().toString());
    }

    public static ServiceConnections getInstance() {
        return ServiceConnections.instance;
    }

    /**
     * Update (or create, if necessary) the service manager with information from this service configuration.
     */
    @VisibleForTesting
    public ServiceManager updateServices(String serviceConfig) throws ClassNotFoundException, SAXException, IOException {
        if (serviceManager != null) {
            ServiceManagerConfigurator.update(serviceManager, serviceConfig, true);
        } else {
            serviceManager = ServiceManagerConfigurator.create(serviceConfig, true, connectionManager);
        }
        return serviceManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Get the service having the given name.
     */
    public Object getService(ServiceContext sc, String serviceName) throws ServiceException {
        return serviceManager.acquire(serviceName, sc);
    }

    /**
     * Returns a service to the service manager.
     */
    public void release(ReleasableService service) throws ServiceException {
        serviceManager.release(service);
    }

    /**
     * Wait until the specified server is available.
     *
     * @param id
     *            The engine id of the server we wish to wait on.
     */
    public void waitFor(EngineId id) {
        KougarConnection connection = connectionManager.getConnection(id);
        Mapper.waitForServer(connection);
    }

    /**
     * Waits until all existing remote services are available.
     */
    public void waitFor() {
        waitFor(Collections.<KougarConnection> emptyList());
    }

    /**
     * Waits until all existing remote services, <i>plus</i> those passed in as extra arguments, are available.
     */
    public void waitFor(Collection<KougarConnection> additionalConnections) {
        List<KougarConnection> unconfirmed = new ArrayList<>();
        Collection<KougarConnection> connections = connectionManager.getConnections();
        unconfirmed.addAll(connections);
        unconfirmed.addAll(additionalConnections);
        waitForServers(unconfirmed);
    }

    /**
     * This method will wait until all specified servers are available.
     *
     * @param unconfirmed list of connections to servers.
     */
    private static void waitForServers(List<KougarConnection> unconfirmed) {
        long lastProgressReportTime = System.currentTimeMillis();
        while (unconfirmed.size() > 0) {
            Iterator<KougarConnection> unconfirmedIterator = unconfirmed.iterator();
            while (unconfirmedIterator.hasNext()) {
                KougarConnection connection = unconfirmedIterator.next();
                if (connection.isPrimaryAvailable()) {
                    unconfirmedIterator.remove();
                }
            }
            // See if we have to report on progress
            int remain = unconfirmed.size();
            if (remain > 0) {
                StringBuilder list = new StringBuilder();
                for (KougarConnection connection : unconfirmed) {
                    list.append(connection.getEngineId().getName().toExternalName());
                    list.append(' ');
                }
                if (System.currentTimeMillis() - lastProgressReportTime > PROGRESS_REPORT_INTERVAL_MS) {
                    LOG.info("Waiting for " + remain + " servers (" + list.toString() + ")...");
                    lastProgressReportTime = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(SMALL_WAIT_FOR_SERVER_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public String getAppServerId() {
        return appServerId;
    }

}
