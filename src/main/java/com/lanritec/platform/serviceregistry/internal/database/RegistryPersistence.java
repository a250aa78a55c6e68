/*
 * Declares the storage operations for service definitions, keyed by session id, and every one of
 * them can throw PersistenceException. PlatformSession treats a non-empty result from touch as the
 * cue to call insertWithId for its own definition.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Map;

public interface RegistryPersistence {
    String insert(final ServiceDefinition service) throws PersistenceException;

    void insertWithId(final ServiceDefinition service) throws PersistenceException;

    ImmutableList<ServiceDefinition> touch(final Map<String, ServiceDefinition> sessions) throws PersistenceException;

    void delete(final String... sessionIds) throws PersistenceException;

    ImmutableList<ServiceDefinition> getServicesByName(final String name) throws PersistenceException;

    ImmutableList<ServiceDefinition> getAllServices() throws PersistenceException;

    void clearFailedSessions() throws PersistenceException;

    void truncate() throws PersistenceException;

    int entries() throws PersistenceException;
}
