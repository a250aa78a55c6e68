/*
 * Keeps the registered sessions alive by touching their last-seen time in the registry on a beat
 * derived from their timeouts, and moves them into and out of safe mode when beats keep failing.
 * TaskExecutor polls shouldExecute; execute snapshots the sessions, runs heartbeat() on the
 * injected executor with a time limit and interprets the outcome. register and unregister, called
 * from other threads, change the session map and the stable and unstable beat lengths. A state
 * machine over HEALTHY, ENTERING_SAFE_MODE and UNHEALTHY, together with failedAttempts and
 * beatInterval, decides how soon the next run happens.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.ClockFactory;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.PlatformSession;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.DatabaseTimeProvider;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.serviceregistry.session.SessionException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class Heartbeat implements Task {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper log = new LogHelper(Heartbeat.class);

  static final Duration DEFAULT_BEAT = Duration.ofSeconds(30);
  /**
   * Divisor for both beats: a session's interval is timeout / STEP and the unstable beat is
   * stableBeat / STEP; it is also the number of consecutive failures that triggers safe mode.
   */
  public static final long STEP = 3;

  private final RegistryPersistence registryPersistence;
  private final TopologyChangedDetector topologyChangedDetector;
  private final AdjustingClock clock;
  /**
   * Measures only how long a beat took; scheduling uses clock, the registry clock that heartbeat()
   * aligns with database time.
   */
  private final Clock timer;
  private final DatabaseTimeProvider databaseTimeProvider;
  private final ExecutorService heartbeatExecutor;

  private final Map<String, PlatformSession> sessions;
  /**
   * Shortest session interval, capped at DEFAULT_BEAT.
   */
  private final AtomicReference<Duration> stableBeat;
  /**
   * Retry spacing after a failed beat: one third of stableBeat, never below one second.
   */
  private final AtomicReference<Duration> unstableBeat;
  /**
   * Used by shouldExecute and as the wait limit in execute; it switches between stableBeat,
   * unstableBeat and twice stableBeat.
   */
  private volatile Duration beatInterval;
  private volatile Instant lastRun;
  private int failedAttempts;
  private STATUS status;

  @Inject
  public Heartbeat(@PrThreadAwareImplementation RegistryPersistence registryPersistence,
                   TopologyChangedDetector topologyChangedDetector,
                   ClockFactory clockFactory,
                   DatabaseTimeProvider databaseTimeProvider,
                   @HeartbeatExecutor ExecutorService heartbeatExecutor) {
    this.registryPersistence = registryPersistence;
    this.topologyChangedDetector = topologyChangedDetector;
    this.clock = clockFactory.getRegistryClock();
    this.timer = clockFactory.create();
    this.databaseTimeProvider = databaseTimeProvider;
    this.heartbeatExecutor = heartbeatExecutor;
    this.sessions = new ConcurrentHashMap<>();
    this.stableBeat = new AtomicReference<>(DEFAULT_BEAT);
    this.unstableBeat = new AtomicReference<>(stableBeat.get().dividedBy(STEP));
    this.beatInterval = stableBeat.get();
    this.lastRun = Instant.MIN;
    this.failedAttempts = 0;
    this.status = STATUS.HEALTHY;
  }

  @Override
  public String getName() {
    return "Heartbeat";
  }

  @Override
  public void execute() {
    // Snapshot taken because register and unregister may mutate sessions while this runs.
    ImmutableMap<String, PlatformSession> toUpdate = ImmutableMap.copyOf(sessions);
    try {
      // The run after safe mode was entered sends no beat; it only marks the registry unhealthy
      // and doubles the wait, so with a 30s stable beat recovery is first tried 60s later.
      if (status == STATUS.ENTERING_SAFE_MODE) {
        beatInterval = stableBeat.get().multipliedBy(2);
        log.error("Service registry is now unhealthy. Recovery attempt in [%s] seconds", beatInterval.getSeconds());
        status = STATUS.UNHEALTHY;
        return;
      } else if (status == STATUS.UNHEALTHY) {
        log.infoForced("Attempting to recover the heartbeat");
        // While unhealthy, every run is a recovery attempt on the stable beat.
        beatInterval = stableBeat.get();
      }

      if (toUpdate.isEmpty()) {
        return;
      }
      boolean flatlined = false;
      if(log.isInfoEnabled()) {
        log.info("Heartbeat for sessions: %s", toUpdate.keySet());
      }

      if (!heartbeatExecutor.isShutdown()) {
        long timeout = beatInterval.toMillis();
        long beforeUpdatingHeartbeat = timer.millis();
        Future<?> future = heartbeatExecutor.submit(() -> heartbeat(toUpdate));
        long heartbeatDuration;
        try {
          // One second of slack over the interval, e.g. a 10s interval times out after 11s.
          future.get(timeout + 1000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          log.error("Current heartbeat is taking longer than [%s]ms. Creating a thread dump...", timeout);
          dumpThreadInfoWithLocks();
          flatlined = true;
          try {
            // Blocks until the slow beat ends so the next run cannot overlap it; its exception is
            // only logged because the flatline is reported below.
            future.get(); // wait for the heartbeat to finish
          } catch (Exception ex) {
            log.error("Exception during heartbeat while it took longer than its interval", ex);
          }
        } finally {
          heartbeatDuration = timer.millis() - beforeUpdatingHeartbeat;
          log.info("Heartbeat took [%s]ms", heartbeatDuration);
        }
        if (flatlined) {
          // Forces failedAttempts to STEP so that the catch block below, incrementing it past
          // STEP, enters safe mode at once from HEALTHY instead of after more retries.
          failedAttempts = Math.max(1, (int) STEP);
          throw new IllegalStateException(String.format("Updating heartbeat took [%s]ms which is more than the heartbeat interval of [%s]ms", heartbeatDuration, timeout));
        } else if (status == STATUS.UNHEALTHY) {
          log.infoForced("Heartbeat has been restored. The last beat took [%s]ms. Recovering sessions [%s]", heartbeatDuration, toUpdate.keySet());
          status = STATUS.HEALTHY;
          for (Map.Entry<String, PlatformSession> entry : toUpdate.entrySet()) {
            entry.getValue().onSafeModeExit();
          }
        }
      } else {
        log.info("Ignoring heartbeat since it was shutdown");
      }
    } catch (Throwable t) {
      // Checks the live map, not the snapshot: if every session unregistered meanwhile, the
      // failure is not counted.
      if (sessions.isEmpty()) {
        return;
      }

      if (status == STATUS.UNHEALTHY) {
        log.error("Failed to recover the heartbeat, will try again in [%s] seconds", stableBeat.get().getSeconds(), t);
        // A failed recovery does not count toward safe mode again; status stays UNHEALTHY and
        // beatInterval stays at the stable beat.
        failedAttempts = 0;
      } else {
        // Retries come sooner: with a 30s stable beat the next attempt is after 10s, and the third
        // straight failure enters safe mode.
        beatInterval = unstableBeat.get();
        if (++failedAttempts >= STEP) {
          log.error(t, "Too many failed heartbeats... entering safe mode on sessions %s. Will attempt to recover in %s seconds", sessions.keySet(), stableBeat.get().multipliedBy(2).getSeconds());
          status = STATUS.ENTERING_SAFE_MODE;
          beatInterval = stableBeat.get();
          for (PlatformSession session : toUpdate.values()) {
            session.onSafeMode();
          }
          // Waits in one-second steps until no snapshot session reports runningSafeMode; shutting
          // down the heartbeat executor or interrupting the thread ends the wait early.
          while (toUpdate.values().stream().anyMatch(PlatformSession::runningSafeMode) && !heartbeatExecutor.isShutdown() && !Thread.currentThread().isInterrupted()) {
            log.info("Waiting for sessions to enter safe mode");
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
          }
          log.infoForced("All sessions entered safe mode");
          failedAttempts = 0;
        } else {
          log.error(t, "Could not update last seen time for sessions %s. Will try again in %s", sessions.keySet(), beatInterval);
        }
      }
    } finally {
      // Written on every path, including early returns and failures, so the next run is measured
      // from the end of this one.
      lastRun = clock.instant();
    }
  }

  /**
   * Runs on heartbeatExecutor: aligns the registry clock with database time, touches all snapshot
   * sessions in one call and re-registers those the store reports as not updated. Only then does
   * it restore the stable beat and clear failedAttempts. Checked exceptions are wrapped so they
   * reach execute through the future.
   */
  private void heartbeat(ImmutableMap<String, PlatformSession> toUpdate) {
    try {
      checkProbes();
      clock.adjustTo(databaseTimeProvider.get());
      ImmutableList<ServiceDefinition> notUpdated = registryPersistence.touch(toUpdate.entrySet()
         .stream()
         .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getServiceDefinition())));
      reRegisterNotUpdatedServices(notUpdated);
      beatInterval = stableBeat.get();
      failedAttempts = 0;
      if (topologyChangedDetector.shouldRefresh()) {
        // Passes the live session ids, which may differ from the snapshot if sessions changed
        // during the beat.
        topologyChangedDetector.refreshTopology(sessions.keySet());
      }
    } catch (PersistenceException | SessionException e) {
      throw new IllegalStateException("Could not update heartbeat", e);
    }
  }

  /**
   * Probes for heartbeat fail and delay.
   * fail: this will throw an exception that makes the heartbeat fail
   * delay: this will delay the heartbeat by the specified seconds
   */
  private void checkProbes() {
    boolean fail = Boolean.parseBoolean(System.getProperty("service-registry.heartbeat.fail"));
    if (fail) {
      throw new IllegalStateException("Requested to fail");
    }
    String sleepSeconds = System.getProperty("service-registry.heartbeat.delay");
    // A delay longer than beatInterval plus one second makes execute treat the beat as flatlined,
    // e.g. 15 with a 10s interval. A value that is not a number raises NumberFormatException,
    // which the catch below only logs, so the beat goes on undelayed.
    if (StringUtils.isNotBlank(sleepSeconds)) {
      try {
        log.warnForced("Heartbeat sleeping for %s seconds", sleepSeconds);
        Thread.sleep(1000 * Long.parseLong(sleepSeconds));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Restores the interrupt flag before rethrowing so the executor thread still sees it.
        throw Throwables.propagate(e);
      } catch (Exception e) {
        log.debug("Exceptions while delaying the heartbeat", e);
      }
    }
  }

  /**
   * Swallows every failure so a failing dump cannot replace the flatline handling in execute.
   */
  private void dumpThreadInfoWithLocks() {
    try {
      EnvironmentDiagnostics.requestThreadDump();
    } catch (Throwable t) {
      log.error(t, "Exception occurred while dumping thread info");
    }
  }

  public boolean isHealthy() {
    // ENTERING_SAFE_MODE still counts as healthy; only the state set on the following run does
    // not.
    return status != STATUS.UNHEALTHY;
  }

  /**
   * Searches the live map, so a session unregistered during the beat is skipped. Because of
   * findAny, only one session is re-registered when several share an equal definition.
   */
  private void reRegisterNotUpdatedServices(ImmutableList<ServiceDefinition> notUpdated) throws SessionException {
    for (ServiceDefinition service : notUpdated) {
      Optional<PlatformSession> session = sessions.values().stream()
              .filter(s -> s.getServiceDefinition().equals(service))
              .findAny();
      if (session.isPresent() && !session.get().isInvalidated()) {
        log.error("Missing service %s was not updated during heartbeat. Will re-register it", service);
        session.get().reRegister();
      }
    }
  }

  public void register(PlatformSession session) {
    // Example: a 60s timeout gives 20s, lowering a 30s stable beat to 20s and the unstable beat to
    // about 6.67s; a 2s timeout gives 1s because intervals below one second are raised to one.
    // beatInterval is not changed here and takes the new stable beat at the next successful beat
    // or state change.
    Duration interval = getInterval(session.getServiceDefinition().getTimeout());
    stableBeat.updateAndGet(minDuration(interval));
    updateUnstableBeat();
    sessions.put(session.getId(), session);
    topologyChangedDetector.consider(interval);

    log.info("Registered new session [%s], beat set to [%s]", session.getId(), stableBeat);
  }

  private void updateUnstableBeat() {
    unstableBeat.updateAndGet(d -> {
      Duration newValue = stableBeat.get().dividedBy(STEP);
      return newValue.minusSeconds(1).isNegative() ? Duration.ofSeconds(1) : newValue;
    });
  }

  public void unregister(String sessionId) {
    Session removed = sessions.remove(sessionId);
    // The minimum needs recomputing only when the removed session set it; removing a longer
    // interval leaves stableBeat unchanged.
    if (removed != null && stableBeat.get().equals(getInterval(removed.getServiceDefinition().getTimeout()))) {
      Optional<Duration> minInterval = sessions.values().stream()
              .map(Session::getServiceDefinition)
              .min(Comparator.comparing(ServiceDefinition::getTimeout))
              .map(ServiceDefinition::getTimeout)
              .map(this::getInterval)
              .map(minDuration(DEFAULT_BEAT));
      // With no sessions left, the stable beat returns to DEFAULT_BEAT.
      stableBeat.set(minInterval.orElse(DEFAULT_BEAT));
      updateUnstableBeat();
      log.info("Unregistered session [%s], beat set to [%s]", sessionId, stableBeat);
    }
    if (removed != null) {
      topologyChangedDetector.ignore(getInterval(removed.getServiceDefinition().getTimeout()));
    }
  }

  private UnaryOperator<Duration> minDuration(Duration interval) {
    // Returns whichever of interval and the current value is shorter; in unregister, with
    // DEFAULT_BEAT, it caps intervals at 30s.
    return duration -> interval.compareTo(duration) < 0 ? interval : duration;
  }

  private Duration getInterval(Duration timeout) {
    Duration interval = timeout.dividedBy(Heartbeat.STEP);
    return interval.minusSeconds(1).isNegative() ? Duration.ofSeconds(1) : interval;
  }

  @VisibleForTesting
  Duration getBeatInterval() {
    return beatInterval;
  }

  @VisibleForTesting
  Duration getStableBeat() {
    return stableBeat.get();
  }

  @VisibleForTesting
  Duration getUnstableBeat() {
    return unstableBeat.get();
  }

  @VisibleForTesting
  public Set<PlatformSession> getSessions() {
    return new HashSet<>(sessions.values());
  }

  @VisibleForTesting
  int getFailedAttempts() {
    return failedAttempts;
  }

  @Override
  public void shutdown() {
    heartbeatExecutor.shutdown();
  }

  @Override
  public boolean shouldExecute() {
    // lastRun starts at Instant.MIN, so the first poll always beats.
    return clock.instant().isAfter(lastRun.plus(beatInterval));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("clock", clock)
            .add("sessions", sessions)
            .add("stableBeat", stableBeat)
            .add("unstableBeat", unstableBeat)
            .add("beatInterval", beatInterval)
            .add("lastRun", lastRun)
            .add("failedAttempts", failedAttempts)
            .add("status", status)
            .toString();
  }

  /**
   * HEALTHY moves to ENTERING_SAFE_MODE after STEP failed beats or one flatline;
   * ENTERING_SAFE_MODE moves to UNHEALTHY on the next run; UNHEALTHY returns to HEALTHY on the
   * first beat that finishes in time without failing.
   */
  private enum STATUS {
    HEALTHY, ENTERING_SAFE_MODE, UNHEALTHY
  }

}
