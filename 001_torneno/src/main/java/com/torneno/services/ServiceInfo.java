/*
 * Turns a service's configuration into the reflective pieces needed to build and set it up.
 * getParameterTypes drives both the constructor or factory method lookup and the conversion in
 * getFunctionParameters, so the converted values fit the signature that was found.
 * populateProperties then sets the configured properties on an instance by their bean setters. The
 * singleton instance is only stored here, not created.
 */
package com.torneno.services;

import com.torneno.util.ClassLoaderUtils;
import com.google.common.primitives.Primitives;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;

/**
 * A configured service: its configuration and, once made, its singleton instance. Classes,
 * parameters and properties are resolved when the service is instantiated.
 */
@Deprecated
public class ServiceInfo {
    private static final Logger LOG = Logger.getLogger(ServiceInfo.class);

    private final ServiceConfiguration config;

    /**
     * Volatile, so an instance set by one thread is seen by others that read it later.
     */
    private volatile Object singletonInstance;

    public ServiceInfo(ServiceConfiguration config) {
        this.config = config;
    }

    public ServiceConfiguration getConfig() {
        return config;
    }

    public Object getSingletonInstance() {
        return singletonInstance;
    }

    public void setSingletonInstance(Object singletonInstance) {
        this.singletonInstance = singletonInstance;
    }

    /**
     * @return the values of the &lt;param&gt; elements, each converted to its type (String when none is given)
     */
    public Object[] getFunctionParameters() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        List<ServiceParameter> params = config.getParameters();
        Object[] values = new Object[params.size()];
        // Types and values come from the same parameter list, so index i of each refers to the
        // same parameter.
        Class<?>[] types = getParameterTypes();
        for (int i = 0; i < values.length; i++) {
            // For a parameter typed "int" with value "42", the type resolves to int.class, is
            // wrapped to Integer, and Integer.valueOf("42") gives 42.
            values[i] = convert(types[i], params.get(i).getValue());
        }
        return values;
    }

    /**
     * @return the factory class, or null when the service has none
     */
    public Class<?> getFactoryClass() throws ClassNotFoundException {
        return config.getFactoryName() == null ? null : ClassLoaderUtils.loadClassFromClasspath(config.getFactoryName());
    }

    public Method getFactoryMethod() throws ClassNotFoundException, NoSuchMethodException {
        // Uses the same parameter types that getFunctionParameters converts to, so its values can
        // be passed straight to this method.
        return getFactoryClass().getMethod(config.getFactoryMethodName(), getParameterTypes());
    }

    public Constructor<?> getConstructor() throws ClassNotFoundException, NoSuchMethodException {
        // The class is loaded and initialised through the context class loader, and its public
        // constructor must take exactly the configured parameter types.
        return ClassLoaderUtils.loadClassFromClasspath(config.getClassName()).getConstructor(getParameterTypes());
    }

    /**
     * @return the service interface, or null when none is configured or it cannot be loaded
     */
    public Class<?> getServiceInterface() {
        if (config.getInterfaceName() == null) {
            return null;
        }
        try {
            return ClassLoaderUtils.loadClassFromClasspath(config.getInterfaceName());
        } catch (ClassNotFoundException e) {
            LOG.warn("Service interface not found: " + config.getInterfaceName(), e);
            return null;
        }
    }

    /**
     * Sets each &lt;property&gt; on the service through its bean setter. A name given several times
     * sets an array or List property to all of its values.
     */
    public void populateProperties(Object service) throws IntrospectionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // LinkedHashMap keeps names in order of first appearance, so setters run in configuration
        // order, with each name's values in the order they were given.
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        for (ServiceProperty property : config.getProperties()) {
            values.computeIfAbsent(property.getName(), k -> new ArrayList<String>()).add(property.getValue());
        }
        // With no properties, the service class is never introspected.
        if (values.isEmpty()) {
            return;
        }
        Map<String, PropertyDescriptor> descriptors = new LinkedHashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(service.getClass()).getPropertyDescriptors()) {
            descriptors.put(pd.getName(), pd);
        }
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            PropertyDescriptor pd = descriptors.get(entry.getKey());
            // An unknown or read-only property is logged and skipped, and the remaining properties
            // are still set.
            if (pd == null || pd.getWriteMethod() == null) {
                LOG.warn("Unknown property <" + entry.getKey() + "> for service " + this);
                continue;
            }
            Class<?> type = pd.getPropertyType();
            Object value;
            if (type.isArray()) {
                value = Array.newInstance(type.getComponentType(), entry.getValue().size());
                for (int i = 0; i < entry.getValue().size(); i++) {
                    Array.set(value, i, convert(type.getComponentType(), entry.getValue().get(i)));
                }
            } else if (List.class.isAssignableFrom(type)) {
                // A List property gets the raw strings, with no conversion.
                value = entry.getValue();
            } else {
                // A scalar property takes the last value given: "timeout" given "5" then "10" on
                // an int property calls the setter with 10.
                value = convert(type, entry.getValue().get(entry.getValue().size() - 1));
            }
            pd.getWriteMethod().invoke(service, value);
        }
    }

    private Class<?>[] getParameterTypes() throws ClassNotFoundException {
        List<ServiceParameter> params = config.getParameters();
        Class<?>[] types = new Class<?>[params.size()];
        for (int i = 0; i < types.length; i++) {
            String type = params.get(i).getType();
            // A missing type means String; ClassUtils also resolves primitive names such as "int".
            types[i] = type == null ? String.class : ClassUtils.getClass(ClassLoaderUtils.getClassLoader(), type);
        }
        return types;
    }

    private static Object convert(Class<?> type, String value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null value passes through as null whatever the type; any other type goes through its
        // wrapper's static valueOf(String).
        if (type == String.class || type == Object.class || value == null) {
            return value;
        }
        return Primitives.wrap(type).getMethod("valueOf", String.class).invoke(null, value);
    }

    @Override
    public String toString() {
        return "ServiceInfo[" + config + "]";
    }
}
