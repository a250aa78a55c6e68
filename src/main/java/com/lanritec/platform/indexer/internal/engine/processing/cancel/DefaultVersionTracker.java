/*
 * Hands out increasing version numbers per entity, backed by an EntityVersionManager. A read-write
 * lock lets version reads run together while creating or updating a version runs alone. The lock
 * belongs to this tracker instance and does not coordinate with other instances or processes.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.EntityVersionManager;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;

import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.inject.Inject;

public class DefaultVersionTracker implements EntityVersionTracker {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityVersionManager manager;
  private final Supplier<Long> timestampSupplier;
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  @Inject
  public DefaultVersionTracker(EntityVersionManager manager) {
    this(manager, System::currentTimeMillis);
  }

  @VisibleForTesting
  DefaultVersionTracker(EntityVersionManager manager, Supplier<Long> timestampSupplier) {
    this.manager = Objects.requireNonNull(manager);
    this.timestampSupplier = Objects.requireNonNull(timestampSupplier);
  }

  @Override
  public long getVersion(IndexableEntity entity) {
    // The unlock is in a finally block, so an exception from the manager still releases this
    // lock.
    lock.readLock().lock();
    try {
      return manager.getOrCreateValue(entity);
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public long createNewVersion(IndexableEntity entity) {
    // The write lock covers both reading the current version and saving the new one, so no other
    // write on this tracker can slip between them.
    lock.writeLock().lock();
    try {
      long newEntityVersion = generateNewEntityVersion(entity);
      manager.saveValue(entity, newEntityVersion);
      return newEntityVersion;
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void updateVersion(IndexableEntity entity, long version) {
    lock.writeLock().lock();
    try {
      manager.saveValue(entity, version);
    } finally {
      lock.writeLock().unlock();
    }
  }

  private long generateNewEntityVersion(IndexableEntity entity) {
    long timeVersion = timestampSupplier.get();
    long currentVersion = manager.getOrCreateValue(entity);

    // The result is strictly greater than the stored version and never below the current time in
    // milliseconds. Example: clock 1000 with stored 1500 gives 1501, and clock 2000 with stored -1
    // gives 2000.
    return Long.max(timeVersion, 1 + currentVersion);
  }
}
