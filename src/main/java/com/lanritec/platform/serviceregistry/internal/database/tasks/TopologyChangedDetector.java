package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.internal.ExecutorValidator;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Tracks changes in the registry and calls corresponding registered listeners
 */
public class TopologyChangedDetector {
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private final static LogHelper log = new LogHelper(TopologyChangedDetector.class);

  /**
   * Default interval. Its the default interval used to detect registry changes
   */
  final static Duration DEFAULT_INTERVAL = Duration.ofSeconds(30);

  private final RegistryPersistence registryPersistence;
  private final EphemeralEntryCleaner ephemeralEntryCleaner;
  private final ExecutorValidator executorValidator;
  private final Clock clock;
  private final ConcurrentMap<String, List<ListenerContext>> listeners;
  private final AtomicReference<Duration> interval;

  private Map<String, Set<ServiceHolder>> topology;
  private Instant lastRun;

  @Inject
  public TopologyChangedDetector(@PrThreadAwareImplementation RegistryPersistence registryPersistence,
                                 EphemeralEntryCleaner ephemeralEntryCleaner,
                                 ExecutorValidator executorValidator,
                                 Clock clock) {
    this.registryPersistence = registryPersistence;
    this.ephemeralEntryCleaner = ephemeralEntryCleaner;
    this.executorValidator = executorValidator;
    this.clock = clock;
    this.listeners = new ConcurrentHashMap<>();
    this.interval = new AtomicReference<>(DEFAULT_INTERVAL);
    // Instant.MIN makes the first shouldRefresh call true without any previous run.
    this.lastRun = Instant.MIN;
  }

  /**
   * Registers the wish of listening the requested interval for detecting the topology
   *
   * @param toConsider The interval to consider to detect the topology changes
   */
  void consider(Duration toConsider) {
    // Keeps the largest interval requested so far. With 30s current, asking for 60s gives 60s,
    // while asking for 10s leaves 30s.
    Duration updated = interval.updateAndGet(duration -> duration.compareTo(toConsider) < 0 ? toConsider : duration);
    log.info("Interval is [%s]", updated);
  }

  /**
   * Unregisters the wish to listen the requested interval for detecting the topology
   *
   * @param toIgnore The interval to consider to detect the topology changes
   */
  void ignore(Duration toIgnore) {
    // Only a request at least as large as the current interval resets it, and then to
    // DEFAULT_INTERVAL rather than to the next largest remaining request. With 60s current,
    // ignoring 10s keeps 60s, while ignoring 60s drops to 30s.
    Duration updated = interval.updateAndGet(duration -> duration.compareTo(toIgnore) > 0 ? duration : DEFAULT_INTERVAL);
    log.info("Interval is [%s]", updated);
  }

  /**
   * Determine if the data on the registry should be read.
   * It should if the configured interval between runs has elapsed
   *
   * @return true if the registry data has to be read to detect changes
   */
  boolean shouldRefresh() {
    // Strictly after, so a check made exactly at lastRun plus interval still returns false.
    return clock.instant().isAfter(lastRun.plus(interval.get()));
  }

  /**
   * Registers the given listener in the detector. It will call it whenever detects changes in the registry topology.
   *
   * @param serviceName The service name to listen for.
   * @param listener    The listener.
   * @param executor    The executor used to call the listener. Must not run tasks on the caller's thread.
   */
  public void addListener(String serviceName, TopologyChangedListener listener, ExecutorService executor) {
    // Listeners are invoked from the refresh thread, so an executor that runs on the caller's
    // thread would block the refresh until the listener returns.
    Preconditions.checkArgument(!executorValidator.isExecutingOnSameThread(executor), "The executor service is configured to use the same thread as the caller. Use a proper thread pool instead");
    // A listener added twice is stored twice and is then called twice per change.
    listeners.computeIfAbsent(serviceName, s -> new CopyOnWriteArrayList<>()).add(new ListenerContext(listener, executor));
  }

  /**
   * Unregisters the given listener from the detector. The listener will no longer be called.
   *
   * @param serviceName The service name from which the listener is. Cannot be null.
   * @param listener    The listener to unregister. Cannot be null
   */
  public void removeListener(String serviceName, TopologyChangedListener listener) {
    List<ListenerContext> contexts = listeners.get(serviceName);
    if (contexts != null) {
      // Matches by identity, not equals, and removes every registration of that listener instance.
      contexts.removeIf(listenerContext -> listenerContext.listener == listener);
      // Drops the map entry only when its list has become empty. Lists are equal by content, so a
      // non-empty list stays. A listener added concurrently between the removal and this line
      // keeps the list non-empty.
      listeners.remove(serviceName, Collections.emptyList());
    }
  }

  /**
   * Updates the current topology and invokes the registered listeners to notify them about the changes
   *
   * @param ownSessions The computed sessions for this node
   * @throws PersistenceException Whenever the registry is not reachable or the data retrieved is not correct
   */
  void refreshTopology(Set<String> ownSessions) throws PersistenceException {
    try {
      Map<String, Set<ServiceHolder>> currentTopology = registryPersistence.getAllServices()
                                                                           .stream()
                                                                           .map(ServiceHolder::new)
                                                                           .collect(Collectors.groupingBy(ServiceHolder::getName, Collectors.toSet()));

      boolean topologyChanged = false;
      // The first refresh only records the baseline, so listeners and the session cleaner are
      // never called for it. Only the topology log is produced.
      if (topology != null && !topology.equals(currentTopology)) {
        if (log.isDebugEnabled()) {
          log.debug("Calling listeners for topology refresh.\n%s", currentTopology);
        }
        //Clear managed sessions on disappearing services
        tellSessionCleaner(currentTopology);

        //Call to listeners for every disappearing, new and changed service in the current topology
        topologyChanged = detectChanges(currentTopology, topology);
      } else if (topology == null) {
        topologyChanged = true;
      }

      if (topologyChanged) {
        String topologyLog = TopologyLogger
                .create().logTopologyChanges(
                ownSessions,
                currentTopology.values().stream()
                               .flatMap(Collection::stream)
                               .map(ServiceHolder::getServiceDefinition),
                topology == null ? Stream.empty()
                                 : topology.values().stream()
                                           .flatMap(Collection::stream)
                                           .map(ServiceHolder::getServiceDefinition));
        log.infoForced(topologyLog);
      }
      // Reached only when reading and grouping succeeded. After a PersistenceException the
      // previous topology is kept, and the next run compares against it.
      topology = currentTopology;
    } finally {
      // Set even on failure, so an unreachable registry is retried only after a full interval
      // rather than on every check.
      lastRun = clock.instant();
    }
  }

  /**
   * Detects changes in the topology and let all the listeners to know about them.
   * <p>
   * If the service state changes, but the service is still in the same node it will be considered
   * a change of topology.
   *
   * @param currentTopology  The current topology retrieved
   * @param previousTopology The previous topology
   * @return true if there has been changes. False if no changes whatsoever.
   */
  private boolean detectChanges(Map<String, Set<ServiceHolder>> currentTopology, Map<String, Set<ServiceHolder>> previousTopology) {
    boolean changed = false;

    //All known services until now.Intersection, disappearing, new services...
    Set<String> knownServices = Sets.union(currentTopology.keySet(), previousTopology.keySet());
    for (String service : knownServices) {
      Set<ServiceHolder> currentServices = currentTopology.getOrDefault(service, Collections.emptySet());
      Set<ServiceHolder> oldServices = previousTopology.getOrDefault(service, Collections.emptySet());
      // ServiceHolder equality uses only session id and state. A change in address, node or
      // version alone is not reported.
      if (!currentServices.equals(oldServices)) {
        changed = true;
        callListeners(service, currentServices, oldServices);
      }
    }
    return changed;
  }

  /**
   * Calls to the listeners for the given service name when there is a change detected in the registry topology for that service.
   *
   * @param serviceName     The service name.
   * @param currentServices The current instances of this service in the registry
   * @param oldServices     The previous instances for this service in the registry
   */
  private void callListeners(String serviceName, Set<ServiceHolder> currentServices, Set<ServiceHolder> oldServices) {
    List<ListenerContext> contexts = listeners.getOrDefault(serviceName, Collections.emptyList());
    if (!contexts.isEmpty()) {
      // ImmutableSet keeps the first of any definitions that compare equal, and hands listeners a
      // snapshot that later refreshes do not alter.
      ImmutableSet<ServiceDefinition> current = currentServices.stream()
                                                               .map(ServiceHolder::getServiceDefinition)
                                                               .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableSet::copyOf));
      ImmutableSet<ServiceDefinition> old = oldServices.stream()
                                                       .map(ServiceHolder::getServiceDefinition)
                                                       .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableSet::copyOf));
      for (ListenerContext listenerContext : contexts) {
        // Shut-down executors are skipped silently. A listener whose executor is shut down is
        // never removed here.
        if (!listenerContext.executor.isShutdown()) {
          try {
            listenerContext.executor.execute(() -> listenerContext.listener.onChange(old, current));
          } catch (RejectedExecutionException e) {
            // A rejection is logged and the remaining listeners are still called.
            log.error(e, "Execution for listener [%s] was rejected", listenerContext.listener.getClass());
          }
        }
      }
    }
  }

  /**
   * Informs the session cleaner about changes in the topology regarding the registered services.
   *
   * @param currentTopology The current topology
   */
  private void tellSessionCleaner(Map<String, Set<ServiceHolder>> currentTopology) {
    // Compares session ids across all services. A session that still hosts any service is not
    // treated as failed.
    Set<String> old = topology
        .values()
        .stream()
        .flatMap(Collection::stream)
        .map(ServiceHolder::getId)
        .collect(Collectors.toSet());
    Set<String> current = currentTopology
        .values()
        .stream()
        .flatMap(Collection::stream)
        .map(ServiceHolder::getId)
        .collect(Collectors.toSet());
    String[] failedServices = Sets.difference(old, current).toArray(new String[0]);
    // The cleaner is called only when at least one session vanished.
    if (failedServices.length != 0) {
      this.ephemeralEntryCleaner.addSessions(failedServices);
    }
  }

  @VisibleForTesting
  Duration getInterval() {
    return interval.get();
  }

  @VisibleForTesting
  @SuppressWarnings("unused")
  Map<String, List<TopologyChangedListener>> getListeners() {
    return listeners.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(ListenerContext::getListener).collect(Collectors.toList())));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("clock", clock)
                      .add("interval", interval)
                      .add("topology", topology)
                      .add("lastRun", lastRun)
                      .toString();
  }

  /**
   * Wraps a definition so that set membership and topology equality depend only on session id and
   * state.
   */
  private static class ServiceHolder {
    private final ServiceDefinition serviceDefinition;

    ServiceHolder(ServiceDefinition serviceDefinition) {
      this.serviceDefinition = serviceDefinition;
    }

    ServiceDefinition getServiceDefinition() {
      return serviceDefinition;
    }

    String getName() {
      return serviceDefinition.getName();
    }

    private String getId() {
      return serviceDefinition.getSessionId();
    }

    private String getState() {
      // getState is an Optional and get() throws if it is empty, so every definition read must
      // carry a state.
      return serviceDefinition.getState().get();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ServiceHolder)) {
        return false;
      }
      ServiceHolder that = (ServiceHolder) o;
      return Objects.equal(getId(), that.getId()) &&
             Objects.equal(getState(), that.getState());
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(getId(), getState());
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
                        .add("serviceDefinition", serviceDefinition)
                        .toString();
    }
  }

  private static class ListenerContext {
    private final TopologyChangedListener listener;
    private final ExecutorService executor;

    private ListenerContext(TopologyChangedListener listener, ExecutorService executor) {
      this.listener = listener;
      this.executor = executor;
    }

    private TopologyChangedListener getListener() {
      return listener;
    }
  }
}
