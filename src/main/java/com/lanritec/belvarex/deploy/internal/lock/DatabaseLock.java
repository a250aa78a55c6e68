/*
 * Runs a caller's action while holding a named database lock and releases the lock in a finally
 * block. The public overloads fill in the thread's database and a 5000 ms retry interval, then
 * call the full method. That method tries the lock once, and either returns false or, when
 * spinning, sleeps and retries until it gets the lock or is interrupted. A checked PRException
 * from the action surfaces as PRRuntimeException, and lock manager failures surface as
 * DatabaseLockException.
 */
package com.lanritec.belvarex.deploy.internal.lock;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import javax.annotation.Nullable;

/**
 * Provides common management of scoped locks based on a database lock implementation. Uses a try-finally model as well
 * as accepting all (reasonable) lock strings.
 */
public final class DatabaseLock {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(DatabaseLock.class);

	/**
	 * Sleep between lock attempts when spinning, 5000 ms.
	 */
	private static final long DEFAULT_SPIN_INTERVAL_IN_MILLIS = 5000L;

	/**
	 * Cannot instantiate this class. All members and methods are static.  
	 */
	private DatabaseLock() {
		// Throws even when reached by reflection, so no instance can ever exist.
		throw new UnsupportedOperationException("Purposefully not implemented");
	}

	public static boolean withDatabaseLock(final String lock, final boolean spin, final PRRunnable runner) {
		return withDatabaseLock(null, lock, spin, DEFAULT_SPIN_INTERVAL_IN_MILLIS, runner);
	}

	public static boolean withDatabaseLock(final String lock, final boolean spin, final long spinInterval,
			final PRRunnable runner) {
		return withDatabaseLock(null, lock, spin, spinInterval, runner);
	}

	/**
	 * Returns true once the runner has completed, and false when the lock was not obtained, either
	 * because spin is false or because the sleep was interrupted.
	 */
	public static boolean withDatabaseLock(@Nullable final Database database, final String lock, final boolean spin,
			final long spinInterval, final PRRunnable runner) {

		if (Strings.isNullOrEmpty(lock)) {
			throw new IllegalArgumentException("Lock must be a valid non-empty string");
		}
		if (runner == null) {
			throw new IllegalArgumentException("Runner/Functional cannot be null");
		}

		// use the database injected or the ones retrieved from the thread as a default
		final Database localDatabase = (database != null) ? database : ThreadContainer.get().getDatabase();

		boolean lockAcquired = false;
		try {
			// The assignment inside the condition records success, so the finally block releases
			// only a lock this call actually holds.
			while (!(lockAcquired = acquireLock(localDatabase, lock))) {
				if (!spin) {
					return false;
				} else {
					try {
						// There is no limit on attempts; with spin true the loop ends only on
						// success or interruption.
						Thread.sleep(spinInterval);
					} catch (InterruptedException ie) {
						oLog.warn("Interrupted while waiting to acquire lock on string '" + lock + "'");
						return false;
					}
				}
			}

			return execute(runner);
		} finally {
			// Runs whether the runner returns or throws, but if releaseLock throws here that
			// exception replaces any from the runner.
			if (lockAcquired) {
				releaseLock(localDatabase, lock);
			}
		}
	}

	/**
	 * A runnable whose body may throw a PRException.
	 */
	@FunctionalInterface
	public interface PRRunnable {
		void run() throws PRException;
	}

	/**
	 * Either returns true or throws; it never returns false.
	 */
	private static boolean execute(final PRRunnable prRunnable) {
		try {
			prRunnable.run();
			return true;
		} catch (PRException pre) {
			throw new PRRuntimeException("Problems encountered during functional execution of " + PRRunnable.class.getSimpleName(),
					pre);
		}
	}

	private static boolean acquireLock(final Database database, final String lock) {
		try {
			// Any DatabaseException from the lock manager aborts the wait loop as an unchecked
			// DatabaseLockException.
			return database.getLockManager().lock(lock, false);
		} catch (DatabaseException de) {
			throw new DatabaseLockException("Problems encountered acquiring database lock on string '"
					+ lock + "'", de);
		}
	}

	private static boolean releaseLock(final Database database, final String lock) {
		try {
			return database.getLockManager().unlock(lock, false);
		} catch (DatabaseException de) {
			throw new DatabaseLockException("Problems encountered releasing database lock on string '"
					+ lock + "'", de);
		}
	}

}
