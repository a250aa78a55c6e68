/*
 * Registers and unregisters service definitions. Each registration yields a Session, which is
 * later handed back to unregister or looked up by service name. Callers can query services, attach
 * per-name topology listeners run on a supplied executor, and reach the key-value store and health
 * check.
 */
package com.lanritec.platform.serviceregistry;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

public interface ServiceRegistry {

    Session register(final ServiceDefinition serviceDefinition) throws RegistryException;

    void unregister(final Session session) throws RegistryException;

    void addTopologyChangedListener(String serviceName, TopologyChangedListener listener, ExecutorService executor);

    void removeTopologyChangedListener(String serviceName, TopologyChangedListener listener);

    ImmutableList<ServiceDefinition> getServicesByName(final String serviceName) throws RegistryException;

    ImmutableList<ServiceDefinition> getServices() throws RegistryException;

    Optional<Session> getSessionByName(final String serviceName);

    KeyValueStore getKeyValueStore();

    HealthCheck getHealthCheck();

    void shutdown() throws RegistryException;
}
