/*
 * Describes one host with an optional base port and a list of engine configurations, bound from
 * XML host/port attributes and repeated engine elements. init stamps the host onto every engine
 * and gives engines whose port is -1 a default of base port plus twice their list position.
 * findConfiguration selects engines by exact name, or by prefix when the id ends in '*'.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A collection of processes routed by host + port.
 * Not all processes are necessarily available.
 */
public class ServerTopology {

    /**
     * Used when the XML supplies no host attribute.
     */
    private String host = "localhost";
    private Integer port;
    private List<IpcConnectionConfiguration> engines;

    /**
     * @return host
     */
    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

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
     * @return engines
     */
    @XmlElement(name="engine")
    public List<IpcConnectionConfiguration> getEngines() {
        return engines;
    }

    public void setEngines(List<IpcConnectionConfiguration> engines) {
        this.engines = engines;
    }

    /**
     * @param id
     * @return list of engines to contact for specified id.
     */
    public List<IpcConnectionConfiguration> findConfiguration(String id) {
        // A trailing '*' switches to prefix matching, so "content*" matches "content" and
        // "content2"; a lone "*" leaves an empty prefix that matches every engine.
        boolean multiple = id.endsWith("*");
        if (multiple) {
            id = id.substring(0, id.length() - 1);
        }
        List<IpcConnectionConfiguration> found = new ArrayList<IpcConnectionConfiguration>();
        if (getEngines() == null) {
            // With no engines the result is an empty list, never null.
            return found;
        }
        for (IpcConnectionConfiguration icc : getEngines()) {
            String iccName = icc.getName();
            // In exact mode an engine with a null name simply does not match.
            if (multiple ? iccName.startsWith(id) : id.equals(iccName)) {
                found.add(icc);
            }
        }
        return found;
    }

    public void init() {
        if (getEngines() == null) {
            return;
        }
        int offset = 0;
        for (IpcConnectionConfiguration icc : getEngines()) {
            // The server host replaces whatever host each engine already had.
            icc.setHost(getHost());
            if (icc.getPort() == -1) {
                if (getPort() == null) {
                    throw new IllegalArgumentException("Unable to determine the default port for server [" + getHost() + "/" + icc.getName() + "]");
                }
                // The offset counts every engine, including those with explicit ports. With base
                // 9000 and engines A(-1), B(9100), C(-1), A gets 9000 and C gets 9004.
                icc.setPort(getPort() + offset);
            }
            // Each list position reserves two ports.
            offset += 2;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(host).append(':').append(port).append(" [");
        try {
            boolean first = true;
            // A null engine list throws here and is swallowed below, so the output ends with an
            // empty bracket.
            for (IpcConnectionConfiguration engine : engines) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(engine);
            }
        } catch (Exception ignoreThis) {
            // ignore
        }
        sb.append("]");        
        return sb.toString();
    }
}
