package com.torneno.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A bean directly created from the ServiceManager configuration file entry.
 */
@Deprecated
public class ServiceConfiguration implements Cloneable {
    public static final String DEFAULT_FACTORY_METHOD_NAME = "getService";

    /**
     * The name of the service represented by this configuration.
     */
    private String name;

    /**
     * The name of the interface implemented by the service.
     */
    private String interfaceName;

    /**
     * The name of the class of the service.
     */
    private String className;

    /**
     * The name of the class that will construct the service (a factory).
     */
    private String factoryName;

    /**
     * The name of the method on the factory that will construct the service.
     */
    private String factoryMethodName = DEFAULT_FACTORY_METHOD_NAME;

    /**
     * List of parameters needed by the service class to construct a usable service instance.
     */
    private List<ServiceParameter> parameters = new ArrayList<ServiceParameter>();

    /**
     * A list of key-value pairs for a service to determine how to operate. By using a list, services can have more than
     * one property with the same name.
     */
    private List<ServiceProperty> properties = new ArrayList<ServiceProperty>();

    /**
     * Whether this service is a singleton.
     */
    private boolean singleton = false;

    /**
     * Sets the name of this service.
     * 
     * @param name
     *            the name of this service.
     */
    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    @XmlAttribute(name = "interface")
    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Sets the class that provides the service.
     * 
     * @param serviceClass
     *            the name of the class that provides the service.
     */
    public void setClassName(String serviceClass) {
        className = serviceClass;
    }

    @XmlAttribute(name = "class")
    public String getClassName() {
        return className;
    }

    /**
     * Sets the class that will instantiate the actual service.
     * 
     * @param factory
     *            the name of the factory class.
     */
    public void setFactoryName(String factory) {
        factoryName = factory;
    }

    @XmlAttribute(name = "factory")
    public String getFactoryName() {
        return factoryName;
    }

    /**
     * Sets the name of the method on the factory class that will instantiate the service.
     * 
     * @param factoryMethodName
     *            The factory method name.
     */
    public void setFactoryMethodName(String factoryMethodName) {
        this.factoryMethodName = factoryMethodName;
    }

    /**
     * Returns the name of the method on the factory class that will instantiate the actual service class.
     */
    @XmlAttribute(name = "factoryMethod")
    public String getFactoryMethodName() {
        return factoryMethodName;
    }

    /**
     * Sets all of the parameters used to construct a service instance.
     * 
     * @param parameters
     *            a list of all parameters that make up the necessary parameters for the service constructor to
     *            run.
     */
    public void setServiceParameters(List<ServiceParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the parameters necessary for the service represented by this configuration.
     */
    @XmlElementWrapper(name = "params")
    @XmlElement(name = "param")
    public List<ServiceParameter> getParameters() {
        return parameters;
    }

    /**
     * Sets all key value properties to send to the service.
     * 
     * @param properties
     *            the key value pairs that supplement the service instance.
     */
    public void setProperties(List<ServiceProperty> properties) {
        this.properties = properties;
    }

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    public List<ServiceProperty> getProperties() {
        return properties;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

    @XmlAttribute(name = "singleton")
    public boolean getSingleton() {
        return singleton;
    }

    /**
     * Trivial class used to load a full set of ServiceConfiguration list entries from the overall service manager XML
     * file.
     */
    @XmlRootElement(name = "services")
    public static class ServiceConfigurations {
        @XmlElement(name = "service")
        public List<ServiceConfiguration> serviceConfigurations = new ArrayList<ServiceConfiguration>();
    }

    @Override
    public ServiceConfiguration clone() throws CloneNotSupportedException {
        ServiceConfiguration copy = (ServiceConfiguration) super.clone();
        if (parameters == null) {
            copy.parameters = null;
        } else {
            copy.parameters = new ArrayList<ServiceParameter>(parameters.size());
            for (ServiceParameter parameter : parameters) {
                copy.parameters.add((ServiceParameter) parameter.clone());
            }
        }
        if (properties == null) {
            copy.properties = null;
        } else {
            copy.properties = new ArrayList<ServiceProperty>(properties.size());
            for (ServiceProperty property : properties) {
                copy.properties.add((ServiceProperty) property.clone());
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ServiceConfiguration[name=").append(name).
            append(", className=").append(className).
            append(", factoryName=").append(factoryName).
            append(", factoryMethodName=").append(factoryMethodName).
            append("]");
        return builder.toString();
    }
}
