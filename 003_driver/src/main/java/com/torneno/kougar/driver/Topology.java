/*
 * Root XML element holding a default port and a list of server topologies. init gives each server
 * without a port the root port, runs each server's own init to assign engine hosts and ports, then
 * rejects any server whose engines share a port. findConfiguration gathers matching engines from
 * all servers and substitutes two names. Because ports are assigned in init, it must run before
 * the engines' ports are relied on.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Topology {

    /**
     * Package-level, non-final statics used by the analytics fallback in findConfiguration.
     */
    static String HACK_ANALYTICS_SERVICE = "process-analytics";
    static String HACK_ANALYTICS_SERVICE_0 = "process-analytics0";

    private Integer port;
    private List<ServerTopology> servers;

    /**
     * @return port
     */
    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * @return servers
     */
    @XmlElement(name="server")
    public List<ServerTopology> getServers() {
        return servers;
    }

    public void setServers(List<ServerTopology> servers) {
        this.servers = servers;
    }

    /**
     * Update configuration with default values and initialize.
     */
    public void init() {
        if (getServers() == null) {
            return;
        }
        for (ServerTopology s : getServers()) {
            // The sets are recreated per server, so the same port on two different servers is
            // allowed.
            Set<Integer> ports = new HashSet<Integer>();
            Set<Integer> duplicates = new HashSet<Integer>();
            if (s.getPort() == null) {
                // This can still leave null when the root has no port, and ServerTopology.init
                // then throws for any engine at -1.
                s.setPort(getPort());
            }
            s.init();
            List<IpcConnectionConfiguration> engines = s.getEngines();
            if (engines != null) {
                for (IpcConnectionConfiguration icc : engines) {
                    // HashSet.add returns false on a repeat; engine ports 9000, 9002, 9000 give
                    // duplicates {9000}.
                    if (!ports.add(icc.getPort())) {
                        duplicates.add(icc.getPort());
                    }
                }
            }
            if (!duplicates.isEmpty()) {
                throw new IllegalArgumentException("Duplicate port number detected for server [" + s.getHost() + "]: " + Arrays.toString(duplicates.toArray()));
            }
        }
    }

    /**
     * @param id
     * @return list of processes to contact.
     */
    public List<IpcConnectionConfiguration> findConfiguration(String id) {
        if (getServers() == null) {
            throw new IllegalArgumentException("Unable to find engines for [" + id + "]");
        }
        // Requests for "collaboration" are answered by engines named "content".
        if ("collaboration".equals(id)) {
            id = "content";
        }
        List<IpcConnectionConfiguration> engines = new ArrayList<IpcConnectionConfiguration>();
        for (ServerTopology s : getServers()) {
            // Results keep the order of the server list, then each server's engine order.
            engines.addAll(s.findConfiguration(id));
        }
        if (engines.isEmpty()) {
            if (HACK_ANALYTICS_SERVICE.equals(id)) {
                // Fall back to the zero-suffixed analytics engine name.
                id = HACK_ANALYTICS_SERVICE_0;
                // Retries once with the zero-suffixed name; that name fails the check above, so
                // the recursion stops and an error names it if nothing matches.
                return findConfiguration(id);
            }
            // The method never returns an empty list.
            throw new IllegalArgumentException("Unable to find engines for [" + id + "]");
        }
        return engines;
    }

}
