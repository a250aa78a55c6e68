/*
 * Once a day, clears failed sessions from the key-value store and then from the registry tables.
 * shouldExecute compares the registry clock with the time of the last attempt plus WAIT_DURATION.
 * execute first aligns that clock with database time, so the one-day spacing follows the database
 * rather than the local host. lastRun is written in a finally block, so a failed attempt also
 * waits a full day before the next one, while the exception itself still reaches the caller.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.DatabaseTimeProvider;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;

import java.time.Duration;
import java.time.Instant;

import javax.inject.Inject;

public class FailedServiceCleaner implements Task {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper log = new LogHelper(FailedServiceCleaner.class);

  public static final Duration WAIT_DURATION = Duration.ofDays(1L);

  private final RegistryPersistence registryPersistence;
  private final KeyValueStorePersistence keyValueStorePersistence;
  private final AdjustingClock clock;
  private final DatabaseTimeProvider databaseTimeProvider;
  private Instant lastRun;

  @Inject
  public FailedServiceCleaner(@PrThreadAwareImplementation RegistryPersistence registryPersistence,
                              @PrThreadAwareImplementation KeyValueStorePersistence keyValueStorePersistence,
                              AdjustingClock clock, DatabaseTimeProvider databaseTimeProvider) {
    this.registryPersistence = registryPersistence;
    this.keyValueStorePersistence = keyValueStorePersistence;
    this.clock = clock;
    this.databaseTimeProvider = databaseTimeProvider;
    // Instant.MIN makes the first shouldExecute call return true, so the first poll cleans at
    // once.
    this.lastRun = Instant.MIN;
  }

  @Override
  public String getName() {
    return "Failed service cleaner";
  }

  @Override
  public void execute() throws PersistenceException {
    try {
      clock.adjustTo(databaseTimeProvider.get());
      log.info("Clearing failed sessions");
      // Runs before the registry call; if it throws, the registry cleanup is skipped for this run.
      keyValueStorePersistence.clearFailedSessions();
      registryPersistence.clearFailedSessions();
    } finally {
      lastRun = clock.instant();
    }
  }

  @Override
  public boolean shouldExecute() {
    // Strictly after, so exactly one day after lastRun is still too early.
    return clock.instant().isAfter(lastRun.plus(WAIT_DURATION));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("name", getName())
            .add("waitDuration", WAIT_DURATION)
            .add("lastRun", lastRun)
            .toString();
  }
}
