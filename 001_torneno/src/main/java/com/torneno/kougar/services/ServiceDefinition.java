package com.torneno.kougar.services;

import com.appian.komodo.config.EngineId;
import com.torneno.kougar.driver.ThrowableDescriptor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Defines the names of the remote engines, the interface names, and any additional attributes that are necessary.
 */
public enum ServiceDefinition {

    // Channel Manager Service
    CHANNELS("channels", "CHNNLS", "/resources/appian/errors/ap-errors.properties", true),
    // Forum module
    FORUMS("forums", "FORUMS", "/resources/appian/errors/dt-errors.properties", true),
    // Email Engine
    NOTIFY("notify", "NOTIFY", "/resources/appian/errors/notifications-errors.properties", true),
    // Notifications Engine
    NOTIFY_EMAIL("notify-email", "NEMAIL", "/resources/appian/errors/notifications-email-errors.properties", true),
    // Collaboration Statistics Service
    COLLAB_STAT("collaboration-statistics", "COLLAB", "/resources/appian/errors/ac-errors-map.properties", false),
    // Collaboration Engine
    COLLAB("collaboration", "COLLAB", "/resources/appian/errors/ac-errors-map.properties", true),
    // Content management
    CONTENT("content", "CONTENT", "/resources/appian/errors/content-errors.properties", true),
    // Configurable portal
    PORTAL("portal", "PORTAL", "/resources/appian/errors/ap-errors.properties", true),
    // Groups
    PERSONALIZATION("personalization", "GROUPS", "/resources/appian/errors/ag-errors.properties", false),
    // Process engines
    PROCESS_DESIGN("process-design", "PROCESS", "/resources/appian/errors/process-errors.properties", true, false),
    PROCESS_ANALYTICS("process-analytics", "ANLYZE", "/resources/appian/errors/process-errors.properties", true, false),
    PROCESS_EXECUTION("process-execution", "PROCESS", "/resources/appian/errors/process-errors.properties", true, false);

    private static final Logger LOG = Logger.getLogger(ServiceDefinition.class);

    /**
     * The identifier of the service.
     */
    private String id;

    /**
     * The interface name of the service.
     */
    private String interfaceName;

    /**
     * The name of the file mapping errors for this service to exception classes.
     */
    private String errorFile;

    /**
     * Indicator whether the user's credentials should be sent to the service.
     */
    private boolean sendCredentials;

    /**
     * Indicator whether the user's group memberships should be sent to the service.
     */
    private boolean sendGroupMembership;

    /**
     * Cache of the error information.
     */
    private volatile Map<String, ThrowableDescriptor> errorMap;

    /**
     * Constructor creates the value with all of the information specific to this service.
     *
     * @param id
     *            the identifier of the service.
     * @param interfaceName
     *            the interface name of the service.
     * @param errorFile
     *            the filename of the error definition file, loaded as a resource or, failing that, from the file
     *            system.
     * @param sendCredentials
     *            whether calls to the service should be made with the user's credentials and group membership.
     */
    private ServiceDefinition(String id, String interfaceName, String errorFile, boolean sendCredentials) {
        this.id = id;
        this.interfaceName = interfaceName;
        this.errorFile = errorFile;
        this.sendCredentials = sendCredentials;
        this.sendGroupMembership = sendCredentials;
    }

    /**
     * Constructor creates the value with all of the information specific to this service.
     *
     * @param id
     *            the identifier of the service.
     * @param interfaceName
     *            the interface name of the service.
     * @param errorFile
     *            the filename of the error definition file, loaded as a resource or, failing that, from the file
     *            system.
     * @param sendCredentials
     *            whether calls to the service should be made with the user's credentials.
     * @param sendGroupMembership
     *            whether calls to the service should be made with the user's group membership.
     */
    private ServiceDefinition(String id, String interfaceName, String errorFile, boolean sendCredentials, boolean sendGroupMembership) {
        this.id = id;
        this.interfaceName = interfaceName;
        this.errorFile = errorFile;
        this.sendCredentials = sendCredentials;
        this.sendGroupMembership = sendGroupMembership;
    }

    /**
     * Find the service with the given engine ID, or throw an exception if none can be found.
     * @param engineId the engine ID to search for.
     * @return the located service (never null).
     */
    public static ServiceDefinition from(EngineId engineId) {
        return from(engineId.toTopologyName());
    }

    /**
     * Find the service with the given identifier, or throw an exception if none can be found.
     * @param id the identifier to search for.
     * @return the located service (never null).
     */
    public static ServiceDefinition from(String id) {
        // Process analytics and execution ids are matched by prefix
        if (id.startsWith(PROCESS_ANALYTICS.id)) {
            return PROCESS_ANALYTICS;
        }
        if (id.startsWith(PROCESS_EXECUTION.id)) {
            return PROCESS_EXECUTION;
        }
        for (ServiceDefinition mapping : values()) {
            if (id.equals(mapping.id)) {
                return mapping;
            }
        }
        throw new IllegalArgumentException(String.format("No ServiceDefinition found for id %s", id));
    }

    public String getId() {
        return id;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public boolean isSendCredentials() {
        return sendCredentials;
    }

    public boolean isSendGroupMembership() {
        return sendGroupMembership;
    }

    public String getErrorFile() {
        return errorFile;
    }

    /**
     * Accessor for a map of exception data classes for the service represented by this enum's instance.
     *
     * @return ErrorInfos Map with all exception data for the current service instance
     */
    public Map<String, ThrowableDescriptor> getErrors() {
        if (null == errorMap || errorMap.isEmpty()) {
            errorMap = parseErrorFile(getErrorFile());
        }

        return errorMap;
    }

    /**
     * Parse and load information about how to deal with remote exceptions. Some items to note:
     * <ul>
     * <li>Each line has the format ERRORCODE=CLASSNAME:ERRORMESSAGE.
     * <li>If an error code appears more than once, the last one wins.
     * <li>If no colon follows the '=', the error code is used as the message.
     * <li>Parsing stops at the first line without an '='.
     * </ul>
     */
    private Map<String, ThrowableDescriptor> parseErrorFile(String filename) {
        InputStream is = null;
        Map<String, ThrowableDescriptor> errorInfos = new HashMap<>();

        try {
            is = getClass().getResourceAsStream(filename);

            if (is == null) {
                is = new FileInputStream(filename);
            }

            // We have the stream, so parse the data.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            int iLineNumber = 1;

            while (null != (line = reader.readLine())) {
                int idxEqual = line.indexOf('=');

                if (-1 == idxEqual) {
                    LOG.error("Error: " + filename + ", line " + iLineNumber + ". No mapping specified. File ignored.");
                    break;
                }

                String errorCode = line.substring(0, idxEqual);

                try {
                    int idxColon = line.indexOf(":", idxEqual);
                    String message;
                    String className;

                    if (idxColon != -1) {
                        // has a colon, so message is there
                        message = line.substring(idxColon + 1).trim();
                        className = line.substring(idxEqual + 1, idxColon);
                    } else {
                        // syntax is ERRORCODE=CLASSNAME, so use errorCode as message
                        message = errorCode.trim();
                        className = line.substring(idxEqual + 1);
                        LOG.error("Error file <" + filename + "> is not in the correct format on the line <"
                                + iLineNumber + ">. Please use the format 'ERRORCODE=CLASSNAME:ERRORMESSAGE'.  Offending line: " + line);
                    }

                    ThrowableDescriptor ei = new ThrowableDescriptor(className, message);
                    errorInfos.put(errorCode, ei);
                } catch (Exception ex) {
                    LOG.error(ex, ex);
                }

                iLineNumber++;
            }
        } catch (FileNotFoundException e) {
            // A missing error file is only logged as a warning.
            String msg = e.getMessage().replace('\\', '/');
            if (filename.charAt(0) != '/') {
                msg += String.format(". Did you mean to use '/%s'?", filename);
            }
            LOG.warn(msg, e);
        } catch (IOException ex) {
            LOG.warn(ex, ex);
        } catch (Exception ex) {
            LOG.error(ex, ex);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception ex) {
                    LOG.error(ex, ex);
                }
            }
        }

        return errorInfos;
    }
}
