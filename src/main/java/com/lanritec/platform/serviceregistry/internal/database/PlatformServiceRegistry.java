/*
 * Service registry backed by persistence. register records a service definition, starts the
 * background task executor and returns a session from SessionManager carrying the persisted
 * session id. unregister clears the session's ephemeral entries, drops it from the session manager
 * and from the in-memory name set, then deletes its persisted record. The name set stops the same
 * name from being registered twice through this instance, and register is synchronized so its
 * check and add are not interleaved with another register. Listener registration also starts the
 * executor, and shutdown unregisters the current sessions, stopping the executor even when an
 * unregister fails.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.HealthCheck;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.internal.ServiceRegistryHealthCheck;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TopologyChangedDetector;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

public class PlatformServiceRegistry implements ServiceRegistry {

  private static final LogHelper log = new LogHelper(PlatformServiceRegistry.class);

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final RegistryPersistence registryPersistence;
  private final KeyValueStorePersistence keyValueStorePersistence;
  private final SessionManager sessionManager;
  private final KeyValueStore keyValueStore;
  private final TaskExecutor taskExecutor;
  private final TopologyChangedDetector topologyChangedDetector;
  private final ServiceRegistryHealthCheck serviceRegistryHealthCheck;
  /**
   * Holds the names registered through this instance. It is a concurrent set because unregister
   * changes it without holding the lock that register takes.
   */
  private final Set<String> services;

  @Inject
  public PlatformServiceRegistry(RegistryPersistence registryPersistence,
      KeyValueStorePersistence keyValueStorePersistence,
      SessionManager sessionManager,
      KeyValueStore keyValueStore,
      TaskExecutor taskExecutor,
      TopologyChangedDetector topologyChangedDetector,
      ServiceRegistryHealthCheck serviceRegistryHealthCheck) {
    this.registryPersistence = registryPersistence;
    this.keyValueStorePersistence = keyValueStorePersistence;
    this.sessionManager = sessionManager;
    this.keyValueStore = keyValueStore;
    this.taskExecutor = taskExecutor;
    this.topologyChangedDetector = topologyChangedDetector;
    this.serviceRegistryHealthCheck = serviceRegistryHealthCheck;
    this.services = Sets.newConcurrentHashSet();
  }

  @Override
  public synchronized Session register(ServiceDefinition service) throws RegistryException {
    Preconditions.checkNotNull(service, "Service definition cannot be null");
    // Only this instance's set is checked, so a name that exists only in persistence is not
    // detected here.
    boolean existed = services.contains(service.getName());
    if (existed) {
      throw new RegistryException.ServiceAlreadyExistsException("Service " + service + " already exists");
    }
    // The executor is started before the insert, so it is running even if the insert fails.
    taskExecutor.start();
    String sessionId;
    try {
      sessionId = registryPersistence.insert(service);
    } catch (Exception e) {
      throw new RegistryException("Cannot register to service registry", e);
    }
    // The name is added only after a successful insert, so after a failed insert the same name can
    // try again.
    services.add(service.getName());
    if (log.isInfoEnabled()) {
      log.info("Creating new session with id [%s] for %s", sessionId, service);
    }
    // The session is given the definition rebuilt with the session id returned by the insert.
    return sessionManager.createSession(sessionId, ServiceDefinition.builder(service).sessionId(sessionId).build());
  }

  @Override
  public void unregister(Session session) throws RegistryException {
    Preconditions.checkNotNull(session, "Session cannot be null");
    log.info("Unregistering session %s", session);
    try {
      // A failure here is only logged, so the rest of unregistration still runs.
      keyValueStorePersistence.clearSessions(session.getId());
    } catch (PersistenceException e) {
      log.error(e, "Could not clear ephemeral key value store entries while unregistering session: %s", session.getId());
    }
    // The session and name leave memory before the persisted record is deleted, so if the delete
    // throws, the name can already be registered again through this instance.
    sessionManager.remove(session.getId());
    services.remove(session.getName());
    try {
      registryPersistence.delete(session.getId());
    } catch (PersistenceException e) {
      throw new RegistryException("Could not unregister session: " + session.getId(), e);
    }
  }

  @Override
  public Optional<Session> getSessionByName(String serviceName) {
    return sessionManager.getSessionByName(serviceName);
  }

  @Override
  public void addTopologyChangedListener(String serviceName, TopologyChangedListener topologyChangedListener, ExecutorService executor) {
    Preconditions.checkNotNull(serviceName, "Service name cannot be null");
    Preconditions.checkNotNull(topologyChangedListener, "Listener cannot be null");
    Preconditions.checkNotNull(executor, "Executor cannot be null");
    // Starts the task executor just as register does, so it is running whenever a listener is
    // added.
    taskExecutor.start();
    topologyChangedDetector.addListener(serviceName, topologyChangedListener, executor);
  }

  @Override
  public void removeTopologyChangedListener(String serviceName, TopologyChangedListener topologyChangedListener) {
    Preconditions.checkNotNull(serviceName, "Service name cannot be null");
    // Only the service name is checked for null; the listener is passed on as given.
    topologyChangedDetector.removeListener(serviceName, topologyChangedListener);
  }

  @Override
  public ImmutableList<ServiceDefinition> getServicesByName(String serviceName) throws RegistryException {
    try {
      return registryPersistence.getServicesByName(serviceName);
    } catch (PersistenceException e) {
      throw new RegistryException("Cannot retrieve [" + serviceName + "] services", e);
    }
  }

  @Override
  public ImmutableList<ServiceDefinition> getServices() throws RegistryException {
    try {
      return registryPersistence.getAllServices();
    } catch (PersistenceException e) {
      throw new RegistryException("Cannot retrieve services", e);
    }
  }

  @Override
  public KeyValueStore getKeyValueStore() {
    return keyValueStore;
  }

  @Override
  public HealthCheck getHealthCheck() {
    return serviceRegistryHealthCheck;
  }

  @Override
  public void shutdown() throws RegistryException {
    log.info("Shutting down service registry");
    try {
      for (Session session : sessionManager.getSessions().values()) {
        // An exception from unregister ends the loop and propagates, leaving later sessions
        // registered, but finally still shuts the executor down.
        unregister(session);
      }
    } finally {
      taskExecutor.shutdown();
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sessionManager", sessionManager)
        .add("services", services)
        .toString();
  }
}
