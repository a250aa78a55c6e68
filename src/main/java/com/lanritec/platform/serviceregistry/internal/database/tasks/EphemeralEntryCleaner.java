/*
 * Collects session ids through addSessions and, a few scheduler polls later, clears their
 * ephemeral key-value entries in one batch call. An atomic countdown shared by addSessions,
 * shouldExecute and execute decides when that run happens. addSessions arms it, each shouldExecute
 * poll counts it down, and execute either retires it after success or re-arms it after a
 * PersistenceException. The id set is concurrent, so sessions can be added from other threads
 * while a run is in progress.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class EphemeralEntryCleaner implements Task {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper log = new LogHelper(EphemeralEntryCleaner.class);

  public static final int ITERATIONS = 2;

  private final KeyValueStorePersistence keyValueStorePersistence;
  private final Set<String> sessionsToClean;
  private final AtomicInteger iterationsToExecute;

  @Inject
  public EphemeralEntryCleaner(@PrThreadAwareImplementation KeyValueStorePersistence keyValueStorePersistence) {
    this.keyValueStorePersistence = keyValueStorePersistence;
    this.sessionsToClean = Sets.newConcurrentHashSet();
    // Values of -1 and below mean idle: shouldExecute leaves negative values untouched and answers
    // false.
    this.iterationsToExecute = new AtomicInteger(-1);
  }

  @Override
  public String getName() {
    return "Ephemeral entry cleaner";
  }

  @Override
  public void execute() throws Exception {
    String[] sessions = sessionsToClean.toArray(new String[]{});
    if (log.isWarnEnabled() && sessions.length > 0) {
      log.warn("Clearing ephemeral kvs entries for timed out sessions: %s", Arrays.toString(sessions));
    }
    try {
      keyValueStorePersistence.clearSessions(sessions);
      // Removes only the ids in the snapshot, so ids added while clearSessions ran stay queued for
      // a later run.
      sessionsToClean.removeAll(Sets.newHashSet(sessions));
    } catch (PersistenceException e) {
      log.error(e, "Could not clear session %s. WIll try again in the next interval", Arrays.toString(sessions));
      // Set to ITERATIONS + 1 because the decrement below follows, leaving 2 and so the same wait
      // as a fresh addSessions.
      iterationsToExecute.set(ITERATIONS + 1);
    }
    // After success this moves the -1 left by the triggering poll to -2, which is idle.
    iterationsToExecute.decrementAndGet();
  }

  @Override
  public boolean shouldExecute() {
    // Example with ITERATIONS 2: polls see 2, 1, 0 and return false, false, true, so execute runs
    // on the third poll after arming.
    return iterationsToExecute.getAndUpdate(operand -> operand >= 0 ? operand - 1 : operand) == 0;
  }

  void addSessions(String... sessions) {
    sessionsToClean.addAll(Arrays.asList(sessions));
    // A positive countdown is kept, so newly added ids join the pending run; 0 or negative values
    // are re-armed to ITERATIONS.
    iterationsToExecute.getAndUpdate(operand -> operand > 0 ? operand : ITERATIONS);
  }

  @VisibleForTesting
  int getIterationsToExecute() {
    return iterationsToExecute.get();
  }

  @VisibleForTesting
  Set<String> getSessionsToClean() {
    return new HashSet<>(sessionsToClean);
  }
}
