package com.torneno.services;

import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.DOMUtils;
import com.torneno.util.JAXBUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Processes services.xml file and returns a services configurated ServiceManager. This class
 * parses the configuration file and handles includes statements. The resulting ServiceInfo
 * objects get inserted into a ServiceManager that it creates **/
@Deprecated
public class ServiceManagerConfigurator {
    private static final Logger LOG = Logger.getLogger(ServiceManagerConfigurator.class);

    private static final String XSD_LOCATION = "/com/torneno/services/services.xsd";

    private final Set<String> includedFiles = new HashSet<String>();
    private final Set<String> includedResources = new HashSet<String>();

    private ServiceManagerConfigurator() {
    }

    /**
     * @param filename filename or resource of services configuration file
     * @param useClasspath if true will search classpath for filename, if false, will look in filesytem
     * @return returns services configurated ServiceManager
     */
    public static ServiceManager create(String filename, boolean useClasspath) throws SAXException, IOException, ClassNotFoundException {
        ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
        List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);

        return new ServiceManager(configs);
    }

    public static ServiceManager create(String filename, boolean useClasspath, ConnectionManager connectionManager) throws SAXException, IOException, ClassNotFoundException {
        ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
        List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);

        return new ServiceManager(configs, connectionManager);
    }

    @VisibleForTesting
    public static void update(ServiceManager sm, String filename, boolean useClasspath) throws ClassNotFoundException, SAXException, IOException {
        ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
        List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);
        sm.update(configs);
    }

    /**
     * Parse the resource and process <service> and <include> elements
     * @return the service configurations, or null if the file was not found
     */
    private List<ServiceConfiguration> createConfigurations(String filename, boolean useClasspath, String contextDirectory) throws IOException, SAXException {
        InputStream is = null;
        try {
            if (useClasspath) {
                if (!includedResources.contains(filename)) {
                    is = ClassLoaderUtils.loadResourceFromClasspath(filename);

                    if (is == null) {
                        // Unable to find the resource. Maybe it's relative to us?
                        is = ClassLoaderUtils.loadResourceFromClasspath(contextDirectory + filename);
                        if (is == null && contextDirectory != null) {
                            // An include that is not found: its caller decides whether it was required
                            LOG.warn("Unable to load configuration resource " + filename);
                            return null;
                        }
                    }

                    includedResources.add(filename);
                }
            } else {
                if (!includedFiles.contains(filename)) {
                    try {
                        is = new FileInputStream(filename);
                    } catch (FileNotFoundException e) {
                        // Unable to locate file, maybe it's relative to us?
                        is = new FileInputStream(contextDirectory + filename);
                    }
                }

                includedFiles.add(filename);
            }

            if (is == null) {
                LOG.warn("Unable to load configuration resource " + filename);
                return Collections.emptyList();
            } else {
                is.available();

                return createConfigurations(is, filename);
            }
        } catch (FileNotFoundException e) {
            LOG.warn("Unable to load configuration file " + filename);
            return null;
        } finally {
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Recursively read input stream parsing <services> and <includes>.
     * @param stream to read from
     * @param filename of file to include. (possibly relative pathing to this file from cwd)
     * @return list of service configurations
     */
    private List<ServiceConfiguration> createConfigurations(InputStream stream, String filename) throws IOException,
            SAXException {
        Document doc = DOMUtils.parseDOM3Document(stream, XSD_LOCATION);
        Node servicesNode = doc.getDocumentElement();

        // Note that we don't happen to support <services> within <services>, but we do within <include>
        Node[] includeNodes = DOMUtils.getAllChildrenByName(servicesNode, "include");

        List<ServiceConfiguration> configs = new ArrayList<ServiceConfiguration>();
        ServiceConfiguration.ServiceConfigurations sConfigs = (ServiceConfiguration.ServiceConfigurations) JAXBUtils.unmarshalWithXsd(servicesNode, ServiceConfiguration.ServiceConfigurations.class,
                XSD_LOCATION);
        configs.addAll(sConfigs.serviceConfigurations);

        for (Node include : includeNodes) {
            configs.addAll(createConfigurationFromInclude(include, filename));
        }

        return configs;
    }

    /**
     * Handles an <include> statement
     * @param includeNode the <include> element
     * @return the configs described by the include statement
     */
    private List<ServiceConfiguration> createConfigurationFromInclude(Node includeNode,
            String contextFilename) throws SAXException, IOException {
        // Determine where we are so that we can tell the child to include relative to our location.
        int lastSlash = -1;
        String contextDirectory = null;

        if (contextFilename != null) {
            lastSlash = contextFilename.lastIndexOf("/");

            if (lastSlash == -1) {
                // On Windows, directory may be escaped using the \ instead
                lastSlash = contextFilename.lastIndexOf("\\");
            }

            contextDirectory = contextFilename;

            if (lastSlash != -1) {
                contextDirectory = contextFilename.substring(0, lastSlash + 1);
            }
        }

        boolean required = DOMUtils.findAttributeBoolean(includeNode, "required", true);

        String filename = DOMUtils.findAttribute(includeNode, "file");
        String resourceName = DOMUtils.findAttribute(includeNode, "resource");

        List<ServiceConfiguration> configs = null;

        if (filename != null) {
            configs = createConfigurations(filename, false, contextDirectory);
        } else if (resourceName != null) {
            configs = createConfigurations(resourceName, true, contextDirectory);
        } else {
            // no filename or resource key defined
            throw new IllegalArgumentException("No resource or file specified for include element.");
        }

        if (required && configs == null) {
            // File was not found and it is required.. blow up with IllegalArgument
            throw new IllegalArgumentException("Unable to find file or resource for [" + DOMUtils.nodeToStringSafe(includeNode) + "]");
        }

        // A missing optional include contributes no configurations
        if (configs == null) {
            return Collections.emptyList();
        }

        return configs;
    }
}
