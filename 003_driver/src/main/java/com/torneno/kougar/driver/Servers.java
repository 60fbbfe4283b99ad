/*
 * Groups connection configurations under an interface name with a gatewayed flag that defaults to
 * true. The name and flag bind as XML attributes iname and gatewayed. The configuration list is
 * XmlTransient, so JAXB does not fill it and it must be set through the setter. clone deep-copies
 * the list by cloning each configuration, so later edits to the copy's entries do not reach the
 * original.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class Servers implements Cloneable {

    private String interfaceName;
    /**
     * The no-argument constructor keeps this default of true.
     */
    private boolean gatewayed = true;
    
    private List<IpcConnectionConfiguration> servers;

    public Servers() {

    }

    public Servers(String interfaceName, boolean gatewayed) {
        this.interfaceName = interfaceName;
        this.gatewayed = gatewayed;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies both fields and the list reference; the list reference is
        // then replaced below.
        Servers copy = (Servers) super.clone();
        copy.interfaceName = this.interfaceName;
        copy.gatewayed = this.gatewayed;
        if (servers == null) {
            copy.servers = null;
        } else {
            // Each element is cloned into a fresh list. A null element would throw
            // NullPointerException, and the cast expects clone to return a configuration.
            copy.servers = new ArrayList<IpcConnectionConfiguration>();
            for (IpcConnectionConfiguration cc : servers) {
                copy.servers.add((IpcConnectionConfiguration) cc.clone());
            }
        }
        return copy;
    }
    
    /**
     * @return iname
     */
    @XmlAttribute(name="iname")
    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * @return gatewayed
     */
    @XmlAttribute
    public boolean isGatewayed() {
        return gatewayed;
    } 
    
    public void setGatewayed(boolean gatewayed) {
        this.gatewayed = gatewayed;
    }
    
    /**
     * @return list of ipc connection info
     */
    @XmlTransient
    public List<IpcConnectionConfiguration> getIpcConnectionConfigurations() {
        // Returns the live list, so changes through it alter this object.
        return servers;
    }

    public void setIpcConnectionConfigurations(List<IpcConnectionConfiguration> servers) {
        this.servers = servers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Servers [");
        // Exceptions from an element's toString are swallowed, so a partially built string still
        // closes with ']'.
        try {
            sb.append("interfaceName=" + interfaceName);
            sb.append(", gatewayed=" + gatewayed);
            if (servers != null) {
                for (IpcConnectionConfiguration cc : servers) {
                    sb.append(", server=" + cc);
                }
            }
        } catch (Exception e) {
            // ignore this
        }
        sb.append(']');
        return sb.toString();
    }

}
