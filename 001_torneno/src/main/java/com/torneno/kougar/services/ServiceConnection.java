/*
 * Parses a service id into the engine it calls and the service's definition. `from` matches the id
 * against lowercase letters and hyphens, optionally followed by digits: the letters name the
 * engine and the digits give its shard. The engine id is built from those parts. The definition is
 * looked up by the whole id. Nothing changes after construction; the getters only pass on these
 * values or the definition's.
 */
package com.torneno.kougar.services;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.ThrowableDescriptor;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a kougar service needs to know of the engine it calls: the engine id and the service
 * definition (interface name, error map) for a service id such as "channels" or "process-execution2".
 */
public final class ServiceConnection {

    /**
     * The greedy name group stops before trailing digits: "process-execution2" gives
     * "process-execution" and "2", while "channels" leaves group 2 null.
     */
    private static final Pattern ENGINE_AND_MAYBE_SHARD = Pattern.compile("^([a-z-]+)(\\d+)?$");

    private final EngineId engineId;
    private final String engineTopologyName;
    private final ServiceDefinition serviceDefinition;

    private ServiceConnection(EngineId engineId, String engineTopologyName, ServiceDefinition serviceDefinition) {
        this.engineId = engineId;
        this.engineTopologyName = engineTopologyName;
        this.serviceDefinition = serviceDefinition;
    }

    public static ServiceConnection from(String serviceId) {
        Matcher matcher = ENGINE_AND_MAYBE_SHARD.matcher(serviceId);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a service id: " + serviceId);
        }
        String engineName = matcher.group(1);
        // A missing shard becomes an empty Optional; a digit run too large for an int makes
        // Integer.valueOf throw NumberFormatException.
        Optional<Integer> shard = Optional.ofNullable(matcher.group(2)).map(Integer::valueOf);
        EngineId engineId = EngineId.fromParts(EngineName.fromTopologyName(engineName), shard);
        // The topology name has no shard digits, but the definition is looked up by the full id
        // with them.
        return new ServiceConnection(engineId, engineName, ServiceDefinition.from(serviceId));
    }

    public EngineId getEngineId() {
        return engineId;
    }

    /**
     * @return the engine's name without its shard
     */
    public String getEngineTopologyName() {
        return engineTopologyName;
    }

    public String getInterfaceName() {
        return serviceDefinition.getInterfaceName();
    }

    public ServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    public Map<String, ThrowableDescriptor> getErrors() {
        return serviceDefinition.getErrors();
    }

    @Override
    public String toString() {
        return "ServiceConnection[" + engineId + ", " + serviceDefinition + "]";
    }
}
